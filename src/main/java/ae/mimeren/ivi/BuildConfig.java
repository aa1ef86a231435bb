package ae.mimeren.ivi;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "ae.mimeren.ivi.debug";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "2.0.0";
    public static final int VERSION_CODE = 2;

    public static final int LICENCE_PRICE_AED = 150;
    public static final String TELEGRAM_BOT = "ExampleActivationBot";
    public static final String DOLPHIN_API_BASE = "https://api.vendor.example";
}
