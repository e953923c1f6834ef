package m6;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

/**
 * Stand-in for Expo's ReactActivityDelegate wrapper: lets Expo modules take part in the activity's
 * life cycle (none here) and passes everything on to the wrapped delegate.
 */
public class o_2 extends ReactActivityDelegate {
    private final ReactActivityDelegate delegate;

    public o_2(ReactActivity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
        super(activity, delegate.getMainComponentName());
        this.delegate = delegate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        delegate.onCreate(savedInstanceState);
    }
}
