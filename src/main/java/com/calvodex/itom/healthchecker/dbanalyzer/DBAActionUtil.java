/*
 * Two table repairs done through plain JDBC. takeBackup copies tables over the connection of the
 * run's DBAParams. The static handleCorruptions reindexes and rereads one table over a connection
 * passed in. Neither throws: each exception is logged on the "dbanalyzer" logger or the given
 * logger, so a caller learns of a failure only from the log or the boolean returned.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Table actions of the analyzer that the audit and the hooks share.
 */
public class DBAActionUtil {

    private static Logger logger = Logger.getLogger("dbanalyzer");
    /**
     * The run whose connection takeBackup uses; its connection must be set before takeBackup is
     * called.
     */
    private DBAParams dbaParams;

    public DBAActionUtil(DBAParams dbaParams) {
        this.dbaParams = dbaParams;
    }

    /**
     * Copies each table, on the run's connection, into a new table named after it and the time of
     * the backup, for example SHCDETAILS_BKP_20261216023000. A failed copy is logged and the next
     * table is tried.
     */
    public void takeBackup(List<String> tableNames) {
        // The suffix is computed once per call, so every table in one call shares the same
        // timestamp. A second call within the same second builds the same names, and its CREATE
        // TABLE fails and is logged.
        String suffix = "_BKP_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        for (String tableName : tableNames) {
            // CREATE TABLE AS SELECT copies rows and column types into the new table, not its
            // indexes or constraints.
            String query = "CREATE TABLE " + tableName + suffix + " AS SELECT * FROM " + tableName;
            logger.log(Level.INFO, "Going to take the backup of table :: {0}", query);
            try (PreparedStatement stmt = dbaParams.connection.prepareStatement(query)) {
                stmt.executeUpdate();
                logger.log(Level.INFO, "Backup of table [{0}] is taken as [{1}]", new Object[]{tableName, tableName + suffix});
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while taking the backup of table " + tableName, e);
            }
        }
    }

    /**
     * Rebuilds the indexes of a table that failed to read, then reads it again. Returns true when
     * that read succeeds, and false on any error.
     */
    public static boolean handleCorruptions(Connection con, String tableName, Map<String, Object> details, Logger logger) {
        // details is read only for its ErrorMessage key, and only to log it.
        logger.log(Level.INFO, "Going to handle the corruption of table [{0}] :: ErrorMessage [{1}]", new Object[]{tableName, details.get("ErrorMessage")});
        try (PreparedStatement reindexStmt = con.prepareStatement("REINDEX TABLE " + tableName);
             PreparedStatement countStmt = con.prepareStatement("SELECT COUNT(*) FROM " + tableName)) {
            // The reread happens only after the reindex succeeds; if the reindex throws, the read
            // is skipped and false is returned.
            reindexStmt.executeUpdate();
            try (ResultSet rs = countStmt.executeQuery()) {
                // COUNT(*) always yields exactly one row, so the result of next() is not checked.
                rs.next();
                logger.log(Level.INFO, "Table [{0}] is readable after reindex with [{1}] rows", new Object[]{tableName, rs.getLong(1)});
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while handling the corruption of table " + tableName, e);
            return false;
        }
    }
}
