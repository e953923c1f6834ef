/*
 * Decides whether the remote config targets this app's package. A blank target matches every
 * package; otherwise the trimmed names must be equal, and unlike channel matching this comparison
 * is case-sensitive.
 */
package app.update;

public abstract class PackageMatcher {
    public static boolean matchesPackage(UpdateInfo info, String localPackage) {
        if (info == null) {
            return false;
        }
        String targetPackage = info.getTargetPackageName();
        if (targetPackage == null || targetPackage.trim().isEmpty()) {
            return true;
        }
        if (localPackage == null || localPackage.trim().isEmpty()) {
            return false;
        }
        return targetPackage.trim().equals(localPackage.trim());
    }
}
