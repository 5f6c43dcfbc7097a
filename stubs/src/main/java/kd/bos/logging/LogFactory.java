// Stand-in for the host platform: loggers that write through slf4j.
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        Logger logger = LoggerFactory.getLogger(owner);
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void info(String format, Object... args) {
                logger.info(format, args);
            }

            @Override
            public void error(String message) {
                logger.error(message);
            }

            @Override
            public void error(Throwable error) {
                logger.error(String.valueOf(error), error);
            }

            @Override
            public void error(String message, Throwable error) {
                logger.error(message, error);
            }
        };
    }
}
