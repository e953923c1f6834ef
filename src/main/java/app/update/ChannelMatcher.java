/*
 * Decides whether the remote config applies to this install's channel. A blank target matches
 * every channel; otherwise the trimmed values must be equal ignoring case, so "Internal " matches
 * "internal".
 */
package app.update;

public abstract class ChannelMatcher {
    public static boolean matchesChannel(UpdateInfo info, String localChannel) {
        if (info == null) {
            return false;
        }
        String targetChannel = info.getTargetChannel();
        if (targetChannel == null || targetChannel.trim().isEmpty()) {
            return true;
        }
        if (localChannel == null || localChannel.trim().isEmpty()) {
            return false;
        }
        return targetChannel.trim().equalsIgnoreCase(localChannel.trim());
    }
}
