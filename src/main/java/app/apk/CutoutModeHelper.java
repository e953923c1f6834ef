package app.apk;

import android.view.WindowManager;

/**
 * Static helper that writes {@link WindowManager.LayoutParams#layoutInDisplayCutoutMode}
 * directly; the field exists from API 28.
 */
public abstract class CutoutModeHelper {

    /**
     * Sets {@code params.layoutInDisplayCutoutMode = cutoutMode}.
     */
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int cutoutMode) {
        // Callers must check the SDK level first, because older platforms lack this field at
        // runtime.
        params.layoutInDisplayCutoutMode = cutoutMode;
    }
}
