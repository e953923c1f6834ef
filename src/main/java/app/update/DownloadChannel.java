/*
 * Names the two ways an update can be delivered, in-app download or browser, along with the
 * lowercase string used in JSON and in callbacks.
 */
package app.update;

public enum DownloadChannel {

    INTERNAL("internal"),
    EXTERNAL("external");

    private final String value;

    DownloadChannel(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Lenient parse: "external" or "outside", in any case and with surrounding spaces, give
     * EXTERNAL; null and anything else give INTERNAL.
     */
    public static DownloadChannel fromString(String raw) {
        if (raw == null) {
            return INTERNAL;
        }
        String normalized = raw.trim().toLowerCase();
        if ("external".equals(normalized) || "outside".equals(normalized)) {
            return EXTERNAL;
        }
        return INTERNAL;
    }
}
