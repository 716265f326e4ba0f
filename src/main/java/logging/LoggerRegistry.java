/*
 * Holds the loggers by their dotted name, so that AbstractLogger.getChild hands out one logger per
 * name, and the root logger, whose children take no name prefix. Nothing in the program sets a
 * root logger, so getRootLogger answers null and every non-blank name is prefixed.
 */
package logging;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class LoggerRegistry {

    private static final ConcurrentMap<String, Logger> loggerCache = new ConcurrentHashMap<String, Logger>();

    private static volatile Logger rootLogger = null;

    private LoggerRegistry() {
    }

    public static Logger getRootLogger() {
        return rootLogger;
    }

    public static ConcurrentMap<String, Logger> getLoggerCache() {
        return loggerCache;
    }
}
