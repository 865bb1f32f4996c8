/* Stand-in for Voxy's Logger. */
package me.cortex.voxy.common;

import org.slf4j.LoggerFactory;

public final class Logger {
    private static final org.slf4j.Logger LOGGER = LoggerFactory.getLogger("Voxy");

    private Logger() {
    }

    public static void info(String message) {
        LOGGER.info(message);
    }

    public static void warn(String message, Throwable t) {
        LOGGER.warn(message, t);
    }
}
