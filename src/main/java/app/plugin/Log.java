/*
 * Static logging calls that take a tag and a message; every body except info is empty. info
 * formats its message with the arguments only when logLevel is 3 or lower, and the default of 6 is
 * not.
 */
package app.plugin;

public abstract class Log {
    public static int logLevel = 6;

    public static void verbose(String tag, String message) {
    }

    public static void info(String tag, String message, Object... args) {
        if (3 >= logLevel) {
            String.format(message, args);
        }
    }

    public static void debug(String tag, String message) {
    }

    public static void error(String tag, String message, Throwable throwable) {
    }

    public static void warning(String tag, String message) {
    }

    public static void fatal(String tag, String message) {
    }

    public static void notice(String tag, String message) {
    }

    public static void warningWithCause(String tag, String message, Throwable throwable) {
    }
}
