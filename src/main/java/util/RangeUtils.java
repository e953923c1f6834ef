/*
 * Clamps a value into [min, max]: clamp(15, 0, 10) gives 10.
 */
package util;

public abstract class RangeUtils {
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
