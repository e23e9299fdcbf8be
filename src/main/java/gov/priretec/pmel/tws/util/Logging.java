package gov.priretec.pmel.tws.util;

import org.apache.log4j.Logger;

/**
 * The one place TWS classes get their log4j loggers from.
 */
public class Logging {

    /**
     * Loggers are named after the class's full name, so log4j settings can target whole packages.
     */
    public static Logger getLogger(Class<?> clazz) {
        return Logger.getLogger(clazz);
    }
}
