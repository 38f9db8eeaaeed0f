/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra;

/**
 * Static trace log. Errors and info lines always go to System.err, debug lines only while the
 * system property alvitra.debug is "true". Each line names the source: the simple name of the
 * given class, of the given object's class, or the last part of a given class name.
 */
public final class Trace {

    public enum Level { DEBUG, ERROR }

    private Trace() {
    }

    public static boolean isDebugEnabled(Object source) {
        return Boolean.getBoolean("alvitra.debug");
    }

    public static boolean isEnabled(Class<?> source, Level level) {
        return level != Level.DEBUG || isDebugEnabled(source);
    }

    public static void log(Class<?> source, Level level, String format, Object[] args) {
        if (isEnabled(source, level)) {
            print(level.name(), source, format(format, args));
        }
    }

    public static void logDebug(Object source, String message) {
        if (isDebugEnabled(source)) {
            print("DEBUG", source, message);
        }
    }

    public static void logDebug(Object source, String format, Object[] args) {
        if (isDebugEnabled(source)) {
            print("DEBUG", source, format(format, args));
        }
    }

    public static void logInfo(Object source, String message) {
        print("INFO", source, message);
    }

    public static void logError(Object source, String message) {
        print("ERROR", source, message);
    }

    public static void logError(Object source, String format, Object[] args) {
        print("ERROR", source, format(format, args));
    }

    public static void logException(Object source, Throwable error, boolean withStackTrace) {
        print("ERROR", source, String.valueOf(error));
        if (withStackTrace && error != null) {
            error.printStackTrace(System.err);
        }
    }

    /** Replaces each "{}" of the format, left to right, with the next argument. */
    private static String format(String format, Object[] args) {
        if (format == null || args == null || args.length == 0) {
            return format;
        }
        StringBuilder text = new StringBuilder();
        int from = 0;
        int arg = 0;
        int at;
        while (arg < args.length && (at = format.indexOf("{}", from)) >= 0) {
            text.append(format, from, at).append(args[arg++]);
            from = at + 2;
        }
        return text.append(format.substring(from)).toString();
    }

    private static void print(String level, Object source, String message) {
        System.err.println("[" + level + "] " + sourceName(source) + ": " + message);
    }

    private static String sourceName(Object source) {
        if (source == null) {
            return "null";
        }
        if (source instanceof String) {
            String name = (String) source;
            return name.substring(name.lastIndexOf('.') + 1);
        }
        Class<?> type = source instanceof Class ? (Class<?>) source : source.getClass();
        String name = type.getSimpleName();
        return name.isEmpty() ? type.getName().substring(type.getName().lastIndexOf('.') + 1) : name;
    }
}
