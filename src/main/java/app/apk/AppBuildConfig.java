/*
 * Two string constants, channel and flavor, both empty in this build.
 */
package app.apk;

/**
 * This build's values; ChannelResolver reads them by reflection.
 */
public final class AppBuildConfig {
    public static final String CHANNEL = "";
    public static final String FLAVOR = "";
}
