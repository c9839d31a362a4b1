package su.talradex.z;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "su.talradex.z";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "0.3.7-debug";

    /** The server address; the JVM system property z.api.base overrides it. */
    public static final String API_BASE = System.getProperty("z.api.base", "https://app.example");
}
