/*
 * Static helpers; the private constructor keeps the class from being instantiated.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBAUtil {

    private static Logger logger = Logger.getLogger("dbanalyzer");

    private DBAUtil() {
    }

    /**
     * Empties the shared failure message before the next subtask.
     */
    public static void initializeActionFailureMessage() {
        // setLength(0) keeps the same StringBuilder object, so every holder of
        // DBAParams.actionFailureMessage sees it emptied.
        DBAParams.actionFailureMessage.setLength(0);
    }

    /**
     * The connection's current schema, or "" when it cannot be read.
     */
    public static String getCurrentSchema(Connection con) {
        try {
            // A null from the driver is returned as is; only an exception becomes "".
            return con.getSchema();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching the current schema ", e);
            return "";
        }
    }
}
