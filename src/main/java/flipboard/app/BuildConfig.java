package flipboard.app;

/**
 * Build constants, as the Android build would generate them. DEBUG is the debug variant's (the internal build's):
 * a run turns it on with the system property flipboard.internalBuild=true; unset, the run is the release build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.getBoolean("flipboard.internalBuild");
    public static final String FLAVOR = "";
}
