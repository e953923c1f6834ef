/*
 * Immutable snapshot of the remote update configuration, created only through its Builder. The
 * Builder starts from defaults: empty strings, internal channel, minimum version code 1, source
 * unknown, no forced update and WebView flag 0. Every setter replaces null with a default, so no
 * getter here returns null. The private constructor copies each value through Builder's
 * package-level static accessors. UpdateChecker reads the matching, version and URL fields, and
 * UpdateNavigator reads the update URL and preferred channel.
 */
package app.update;

public final class UpdateInfo {
    private final String remoteBundleVersion;
    private final String hotUpdateUrl;
    private final DownloadChannel preferredChannel;
    private final int minVersionCode;
    private final String targetPackageName;
    private final String targetChannel;
    private final String sourceName;
    /**
     * True only when the response carried a force update URL; that same URL is also in updateUrl.
     */
    private final boolean forceUpdate;
    private final String updateUrl;
    private final String webViewUrl;
    /**
     * Raw integer from the response. isUseWebview treats only 1 as true, so 2 or -1 both read as
     * false.
     */
    private final int useWebview;

    /**
     * A new final field must be assigned here, which in turn needs a matching Builder field and
     * static accessor.
     */
    private UpdateInfo(Builder builder) {
        this.remoteBundleVersion = Builder.getRemoteBundleVersion(builder);
        this.useWebview = Builder.getUseWebview(builder);
        this.forceUpdate = Builder.isForceUpdate(builder);
        this.hotUpdateUrl = Builder.getHotUpdateUrl(builder);
        this.preferredChannel = Builder.getPreferredChannel(builder);
        this.minVersionCode = Builder.getMinVersionCode(builder);
        this.updateUrl = Builder.getUpdateUrl(builder);
        this.targetChannel = Builder.getTargetChannel(builder);
        this.targetPackageName = Builder.getTargetPackageName(builder);
        this.sourceName = Builder.getSourceName(builder);
        this.webViewUrl = Builder.getWebViewUrl(builder);
    }

    public String getRemoteBundleVersion() {
        return remoteBundleVersion;
    }

    public int getUseWebview() {
        return useWebview;
    }

    public String getHotUpdateUrl() {
        return hotUpdateUrl;
    }

    public int getMinVersionCode() {
        return minVersionCode;
    }

    public DownloadChannel getPreferredChannel() {
        return preferredChannel;
    }

    public String getTargetChannel() {
        return targetChannel;
    }

    public String getTargetPackageName() {
        return targetPackageName;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public String getWebViewUrl() {
        return webViewUrl;
    }

    public boolean isUseWebview() {
        return useWebview == 1;
    }

    public static final class Builder {
        /**
         * These defaults apply to every setter that is not called, so build works with nothing
         * set.
         */
        private String remoteBundleVersion = "";
        private String hotUpdateUrl = "";
        private DownloadChannel preferredChannel = DownloadChannel.INTERNAL;
        /**
         * Starts at 1, the same floor that setMinVersionCode enforces.
         */
        private int minVersionCode = 1;
        private String targetPackageName = "";
        private String targetChannel = "";
        private String sourceName = "unknown";
        private boolean forceUpdate = false;
        private String updateUrl = "";
        private String webViewUrl = "";
        private int useWebview = 0;

        static String getRemoteBundleVersion(Builder builder) {
            return builder.remoteBundleVersion;
        }

        static int getUseWebview(Builder builder) {
            return builder.useWebview;
        }

        static boolean isForceUpdate(Builder builder) {
            return builder.forceUpdate;
        }

        static String getHotUpdateUrl(Builder builder) {
            return builder.hotUpdateUrl;
        }

        static int getMinVersionCode(Builder builder) {
            return builder.minVersionCode;
        }

        static DownloadChannel getPreferredChannel(Builder builder) {
            return builder.preferredChannel;
        }

        static String getSourceName(Builder builder) {
            return builder.sourceName;
        }

        static String getTargetChannel(Builder builder) {
            return builder.targetChannel;
        }

        static String getTargetPackageName(Builder builder) {
            return builder.targetPackageName;
        }

        static String getUpdateUrl(Builder builder) {
            return builder.updateUrl;
        }

        static String getWebViewUrl(Builder builder) {
            return builder.webViewUrl;
        }

        /**
         * A null argument restores the "unknown" label rather than clearing it.
         */
        public Builder setSourceName(String value) {
            this.sourceName = value == null ? "unknown" : value;
            return this;
        }

        public Builder setPreferredChannel(DownloadChannel value) {
            this.preferredChannel = value == null ? DownloadChannel.INTERNAL : value;
            return this;
        }

        public Builder setTargetChannel(String value) {
            this.targetChannel = value == null ? "" : value;
            return this;
        }

        public Builder setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl == null ? "" : updateUrl;
            return this;
        }

        public Builder setWebViewUrl(String value) {
            this.webViewUrl = value == null ? "" : value;
            return this;
        }

        public Builder setUseWebview(int value) {
            this.useWebview = value;
            return this;
        }

        public Builder setForceUpdate(boolean value) {
            this.forceUpdate = value;
            return this;
        }

        /**
         * The hot update URL and the remote bundle version are trimmed here. The other strings
         * keep surrounding whitespace, and the matchers and the checker trim those themselves.
         */
        public Builder setHotUpdateUrl(String value) {
            this.hotUpdateUrl = value == null ? "" : value.trim();
            return this;
        }

        public Builder setRemoteBundleVersion(String value) {
            this.remoteBundleVersion = value == null ? "" : value.trim();
            return this;
        }

        /**
         * Clamps to at least 1: 0 or -3 become 1, and 7 stays 7.
         */
        public Builder setMinVersionCode(int value) {
            this.minVersionCode = Math.max(value, 1);
            return this;
        }

        public Builder setTargetPackageName(String value) {
            this.targetPackageName = value == null ? "" : value;
            return this;
        }

        /**
         * Each call creates a new UpdateInfo from the builder's current values, so one builder can
         * produce several snapshots.
         */
        public UpdateInfo build() {
            return new UpdateInfo(this);
        }
    }
}
