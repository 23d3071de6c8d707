/*
 * Log levels ordered from most to least verbose, with NONE last; priority maps them to 0 through
 * 5.
 */
package app.core;

public enum LogLevel {
    LOG_LEVEL_VERBOSE,
    LOG_LEVEL_DEBUG,
    LOG_LEVEL_INFO,
    LOG_LEVEL_WARNING,
    LOG_LEVEL_ERROR,
    LOG_LEVEL_NONE;

    /**
     * Each value's number equals its declaration position, e.g. WARNING gives 3; a null argument
     * throws NullPointerException at the switch.
     */
    public static int priority(LogLevel logLevel) {
        switch (logLevel) {
            case LOG_LEVEL_VERBOSE:
                return 0;
            case LOG_LEVEL_DEBUG:
                return 1;
            case LOG_LEVEL_INFO:
                return 2;
            case LOG_LEVEL_WARNING:
                return 3;
            case LOG_LEVEL_ERROR:
                return 4;
            case LOG_LEVEL_NONE:
            default:
                return 5;
        }
    }
}
