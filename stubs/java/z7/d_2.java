package z7;

import android.app.Activity;

/**
 * Stand-in for Expo's splash screen manager: registers the splash screen on the activity that
 * shows the app (here it remembers that activity; the JS that would hide it does not run).
 */
public final class d_2 {
    public static final d_2 a = new d_2();

    private Activity activity;

    private d_2() {
    }

    public void k(Activity activity) {
        this.activity = activity;
    }

    /** The activity the splash screen is registered on. */
    public Activity getActivity() {
        return activity;
    }
}
