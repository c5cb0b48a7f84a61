// Stand-in for the SimpleLogger of the outside org.ga.log.ro logging library, which no registry
// serves. It has only the members that this project calls and hands each message that its debug
// level lets through to java.util.logging under the class's name: errors as SEVERE, the rest as
// INFO.
package org.ga.log.ro;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SimpleLogger {

    private final Logger logger;
    private DebugLevel debugLevel = DebugLevel.L2_ERROR;

    public SimpleLogger(Class<?> c) {
        logger = Logger.getLogger(c.getName());
    }

    public void setDebugLevel(DebugLevel debugLevel) {
        this.debugLevel = debugLevel;
    }

    public void error(String message) {
        log(DebugLevel.L2_ERROR, Level.SEVERE, message, null);
    }

    public void errorException(Throwable t) {
        log(DebugLevel.L2_ERROR, Level.SEVERE, t.getMessage(), t);
    }

    public void fatalException(Throwable t) {
        log(DebugLevel.L2_ERROR, Level.SEVERE, t.getMessage(), t);
    }

    public void info(String message) {
        log(DebugLevel.L4_INFO, Level.INFO, message, null);
    }

    public void entry(String method) {
        log(DebugLevel.L6_VERBOSE, Level.INFO, "Entering " + method, null);
    }

    public void debugObject(String name, Object value) {
        log(DebugLevel.L6_VERBOSE, Level.INFO, name + " = " + value, null);
    }

    private void log(DebugLevel needed, Level level, String message, Throwable t) {
        if (debugLevel.compareTo(needed) >= 0) {
            logger.logp(level, logger.getName(), null, message, t);
        }
    }
}
