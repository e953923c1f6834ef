package buildconfig;

/**
 * This build's flags: a debug build, not an internal one (debug builds check the native modules'
 * constants).
 */
public final class BuildFlags {
    public static final boolean DEBUG = true;
    public static final boolean INTERNAL_BUILD = false;

    private BuildFlags() {
    }
}
