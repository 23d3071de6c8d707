package app.plugin;

public abstract class Log {
    /**
     * With the default of 6, info does nothing until this is set to 3 or less.
     */
    public static int logLevel = 6;

    public static void verbose(String tag, String te) {
    }

    public static void info(String tag, String te, Object... e) {
        if (3 >= logLevel) {
            String.format(te, e);
        }
    }

    public static void debug(String tag, String te) {
    }

    public static void error(String tag, String te, Throwable throwable) {
    }

    public static void warning(String tag, String te) {
    }

    public static void fatal(String tag, String te) {
    }

    public static void notice(String tag, String te) {
    }

    public static void warningWithCause(String tag, String te, Throwable throwable) {
    }
}
