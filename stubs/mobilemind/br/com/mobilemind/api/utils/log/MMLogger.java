// Stand-in for the br.com.mobilemind logging hub: keeps the registered loggers and hands each
// message to all of them.
package br.com.mobilemind.api.utils.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MMLogger {

    /** A destination for log messages. */
    public interface Logger {
        void log(String level, String tag, String message, Throwable error);
    }

    private static final List<Logger> LOGGERS = new CopyOnWriteArrayList<>();

    private MMLogger() {
    }

    /** Registers a logger once; adding the same one again does nothing. */
    public static void addLogger(Logger logger) {
        if (logger != null && !LOGGERS.contains(logger)) {
            LOGGERS.add(logger);
        }
    }

    public static void log(String level, String tag, String message, Throwable error) {
        for (Logger logger : LOGGERS) {
            logger.log(level, tag, message, error);
        }
    }
}
