package app.core;

public class AppConfig {
    /**
     * When set, LogUtils writes its messages to the log.
     */
    public static boolean debug = false;
}
