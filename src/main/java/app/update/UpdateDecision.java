/*
 * Immutable result of one update check: the remote info behind it (null when the fetch failed),
 * its level, whether startup is blocked, and a reason code; a null reason is stored as "".
 */
package app.update;

public final class UpdateDecision {
    private final UpdateInfo info;
    private final UpdateLevel level;
    private final boolean blocked;
    private final String reason;

    public UpdateDecision(UpdateInfo info, UpdateLevel level, boolean blocked, String reason) {
        this.info = info;
        this.level = level;
        this.blocked = blocked;
        this.reason = reason == null ? "" : reason;
    }

    public UpdateInfo getInfo() {
        return info;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public String getReason() {
        return reason;
    }
}
