// Stand-in for the host platform: loggers that write through slf4j.
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        Logger logger = LoggerFactory.getLogger(owner);
        return logger::info;
    }
}
