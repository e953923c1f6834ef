/*
 * AlphaPaint.setAlpha clamps to 0-255 and then, by Build.VERSION.SDK_INT, either writes the alpha
 * into the colour below API 30 or sets the paint's own alpha without calling setColor from API 30
 * on.
 */
package paint;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlphaPaintTest {
    /**
     * Captured for each test instance so that restoreSdk can undo the reflective SDK_INT change.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void belowApi30TheClampedAlphaGoesIntoTheColour() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        AlphaPaint paint = new AlphaPaint();
        paint.setColor(0x80123456);

        paint.setAlpha(300);
        // 300 clamps to 255, so 0x80 becomes 0xFF and the RGB part 0x123456 stays.
        assertEquals(0xFF123456, paint.getColor());
    }

    @Test
    public void fromApi30TheClampedAlphaIsSetOnThePaint() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        int[] colourCalls = {0};
        AlphaPaint paint = new AlphaPaint() {
            @Override
            public void setColor(int color) {
                colourCalls[0]++;
                super.setColor(color);
            }
        };

        paint.setAlpha(-7);
        // -7 clamps to 0.
        assertEquals(0, paint.getAlpha());
        assertEquals("the paint's own alpha, not the colour's", 0, colourCalls[0]);
    }
}
