/*
 * A Paint whose alpha setter clamps its input to 0..255 and, below Android R, writes the alpha
 * straight into the color's top byte; text locale changes are ignored.
 */
package paint;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.LocaleList;

import util.RangeUtils;

public class AlphaPaint extends Paint {
    public AlphaPaint() {
    }

    public AlphaPaint(int flags) {
        super(flags);
    }

    public AlphaPaint(PorterDuff.Mode mode) {
        setXfermode(new PorterDuffXfermode(mode));
    }

    public AlphaPaint(int flags, PorterDuff.Mode mode) {
        super(flags);
        setXfermode(new PorterDuffXfermode(mode));
    }

    @Override
    public void setAlpha(int alpha) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Keeps the low 24 color bits and replaces the alpha byte; e.g. alpha 300 clamps to
            // 255, so a half-transparent color becomes opaque with the same RGB.
            setColor((RangeUtils.clamp(alpha, 0, 255) << 24) | (getColor() & 16777215));
        } else {
            super.setAlpha(RangeUtils.clamp(alpha, 0, 255));
        }
    }

    @Override
    public void setTextLocales(LocaleList localeList) {
    }
}
