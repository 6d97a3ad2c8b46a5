/*
 * Runs version-gated cleanup steps against a product database before analysis, and provides
 * per-table hook methods that the analyzer can call for specific repair actions. preAnalyzerUtil
 * is the entry point for the cleanup. For the PPM type it checks the base build number against
 * fixed thresholds and calls private helpers that delete stale rows, shift ID ranges, drop foreign
 * keys, remove duplicate rows and trim long alert messages. An optional FWA table corruption check
 * can raise upgrade-blocking system properties. The do...ActionExternally methods switch on the
 * table name: only the null-column hook has a real case, for LLDPCACHE, and every other name falls
 * to a warning. Most helpers catch and log their own exceptions, so one failed step does not stop
 * the ones after it.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.DBAType;
import com.calvodex.itom.healthchecker.dbanalyzer.ppm.FWAMilestoneCorruptionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.util.PSQLException;

/**
 * Groups the external hooks and keeps no per-instance state. The protected constructor limits
 * creation to this package and to subclasses.
 */
public class DBAExternalHooks {

    /**
     * All messages go to the "dbanalyzer" logger shared by every instance. Many messages use
     * {0}-style placeholders filled from the parameter array.
     */
    private static Logger logger = Logger.getLogger("dbanalyzer");

    protected DBAExternalHooks() {

    }

    /**
     * Method for handling the pre-analyzer operations using required external hooks.
     */
    protected void preAnalyzerUtil(Connection con, int baseBuildNumber, boolean isPgSQLDB, DBAType dbaType, boolean doMilestoneCheck) {
        // Steps run in the fixed order below, and each is gated on dbaType being PPM plus a build
        // range. For example, baseBuildNumber 128400 skips the ADS cleanup (which needs < 128164).
        // It runs the DTS, TPI, foreign-key, mobile-app and alert steps, and also the report-ID
        // shift when the database is not PostgreSQL.
        try {
            logger.log(Level.INFO, "Entered into preAnalyzerUtil");
            logger.log(Level.INFO, "baseBuildNumber :: {0} isPgSQLDB :: {1} :: dbaType :: {2}", new Object[]{baseBuildNumber, isPgSQLDB, dbaType});
            // The FWA check runs only when the caller asks for it and the database is a local
            // PostgreSQL one. checkTableCorrupted relies on PostgreSQL LIMIT syntax and on
            // PSQLException. If isRemotePgSQL throws, control jumps to the outer catch and every
            // later step is skipped.
            if(doMilestoneCheck && isPgSQLDB && !ITOMDBParamUtil.getInstanceWithConfigurationParser().isRemotePgSQL() && dbaType == DBAType.PPM) {
                performFWAMilestoneCorruptionCheck(con, isPgSQLDB);
            }
            if(dbaType == DBAType.PPM && baseBuildNumber < 128164) {
                checkAndRemoveStaleADSEntries(con);
            }
            if(dbaType == DBAType.PPM && baseBuildNumber < 128581) {
                checkAndRemoveStaleDTSEntries(con);
            }
            // Unlike the other gates, this one is a closed range: builds from 128330 up to, but
            // not including, 128567.
            if(dbaType == DBAType.PPM && (baseBuildNumber >= 128330 && baseBuildNumber < 128567)) {
                removeTPIRelationshipEntries(con);
            }
            // Skipped on PostgreSQL because updateReportIdOrphanedRowValues builds an IF EXISTS
            // ... BEGIN ... END batch in the non-PostgreSQL dialect.
            if(dbaType == DBAType.PPM && !isPgSQLDB && baseBuildNumber < 128567) {
                updateReportIdOrphanedRowValues(con);
            }
            if(dbaType == DBAType.PPM && baseBuildNumber < 128656) {
                removeForeignKeyInRoutingTables(con);
            }
            if(dbaType == DBAType.PPM && baseBuildNumber < 128678) {
                cleanupMobileAppDupEntries();
            }
            if(dbaType == DBAType.PPM && baseBuildNumber < 128595) {
                cleanDuplicatesAndTrimAlertTable(con, isPgSQLDB);
            }
        } catch (Exception e) {
            // Reached only for exceptions thrown outside the helpers' own handlers; in that case
            // the remaining steps in the sequence do not run.
            logger.log(Level.SEVERE, "Exception occurred in preAnalyzerUtil ", e);
        }
    }

    /**
     * Method for handling the null column actions using required external hooks.
     */
    protected void doNullColActionExternally(Connection con, String tableName, List<String> columnList, StringBuilder actionFailureMessage) {
        // Dispatch is by exact, case-sensitive table name. A null tableName throws
        // NullPointerException from the String switch and is caught below.
        try {
            switch (tableName) {
                // handleLLDPCache empties the whole table without looking at columnList. It logs
                // its own SQL failures, so those are not appended to actionFailureMessage.
                case "LLDPCACHE" -> handleLLDPCache(con);
                default ->
                        logger.log(Level.WARNING, "{0}NullColAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            // The caller's buffer gains the exception's toString text; the exception is not
            // rethrown.
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doNullColActionExternally ", e);
        }
    }

    /**
     * Method for handling the unique column actions using required external hooks.
     */
    protected void doUniqueColActionExternally(Connection con, String tableName, List<String> columnList, StringBuilder actionFailureMessage) {
        // No table has a case here, so every name reaches the default warning and nothing in the
        // database changes.
        try {
            switch (tableName) {
                default ->
                        logger.log(Level.WARNING, "{0}UniqueColAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doUniqueColActionExternally ", e);
        }
    }

    /**
     * Method for handling the column size reduction actions using required external hooks.
     */
    protected void doSizeRedActionExternally(Connection con, String tableName, Map<String, Integer> columnMaxSizeMap, StringBuilder actionFailureMessage) {
        // columnMaxSizeMap maps column names to sizes, but with only a default branch no size is
        // applied to any table.
        try {
            switch (tableName) {
                default ->
                        logger.log(Level.WARNING, "{0}SizeRedAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doSizeRedActionExternally ", e);
        }
    }

    /**
     * Method for handling the column data type compatibility actions using required external hooks.
     */
    protected void doDataTypeCompActionExternally(Connection con, String tableName, Map<String, String> columnDataTypeMap, StringBuilder actionFailureMessage) {
        // As with the other hooks, a new case for a table would run inside this try, so its
        // failures would be appended to actionFailureMessage.
        try {
            switch (tableName) {
                default ->
                        logger.log(Level.WARNING, "{0}DataTypeCompAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doDataTypeCompActionExternally ", e);
        }
    }

    /**
     * Method for handling the primary key constraint modification actions using required external hooks.
     */
    protected void doPKConsModActionExternally(Connection con, String tableName, List<String> columnList, List<String> filterColList, StringBuilder actionFailureMessage) {
        // Takes two column lists, but every table currently reaches the default warning.
        try {
            switch (tableName) {
                default ->
                        logger.log(Level.WARNING, "{0}PKConsModAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doPKConsModActionExternally ", e);
        }
    }

    /**
     * Method for handling the unique key constraint modification actions using required external hooks.
     */
    protected void doUKConsModActionExternally(Connection con, String tableName, Map<String, List<String>> columnDetMap, StringBuilder actionFailureMessage) {
        // columnDetMap maps a key to a column list, but the switch has no case that reads it.
        try {
            switch (tableName) {
                default ->
                        logger.log(Level.WARNING, "{0}UKConsModAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doUKConsModActionExternally ", e);
        }
    }

    /**
     * Method for handling the column null rows actions using required external hooks.
     */
    protected void doColumnNullRowsActionExternally(Connection con, String tableName, List<String> columnList, StringBuilder actionFailureMessage) {
        // Only the default warning runs; no rows are touched for any table.
        try {
            switch (tableName) {
                default ->
                        logger.log(Level.WARNING, "{0}ColumnNullRowsAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doColumnNullRowsActionExternally ", e);
        }
    }

    /**
     * Method for handling the duplicate rows actions using required external hooks.
     */
    protected void doDuplicateRowsActionExternally(Connection con, String tableName, List<String> columnList, StringBuilder actionFailureMessage) {
        // Every table name falls to the default branch and only logs a warning.
        try {
            switch (tableName) {
                default ->
                        logger.log(Level.WARNING, "{0}DuplicateRowsAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doDuplicateRowsActionExternally ", e);
        }
    }

    /**
     * Method for handling the orphaned rows actions using required external hooks.
     */
    protected void doOrphanedRowsActionExternally(Connection con, String tableName, StringBuilder actionFailureMessage) {
        // This hook receives no column argument, only the table name, and logs a warning for every
        // table.
        try {
            switch (tableName) {
                default ->
                        logger.log(Level.WARNING, "{0}OrphanedRowsAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doOrphanedRowsActionExternally ", e);
        }
    }

    /**
     * Method for handling the not null added column actions using required external hooks.
     */
    protected void doNotNullAddedColActionExternally(Connection con, String tableName, List<String> columnList, StringBuilder actionFailureMessage) {
        // Only the default warning branch exists, so no column is changed for any table.
        try {
            switch (tableName) {
                default ->
                        logger.log(Level.WARNING, "{0}NotNullAddedColumnAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in doNotNullAddedColActionExternally ", e);
        }
    }

    /**
     * Remove TPI relationship entries
     *
     * @param con, DB connection
     *
     */
    private void removeTPIRelationshipEntries(Connection con) {
        // The seven DELETEs have no WHERE clause, so each empties its whole table. They run in the
        // listed order. Because they share one try, the first failure skips the deletes after it
        // and the final "cleared" message.
        try {
            logger.log(Level.INFO, "Entered into removeTPIRelationshipEntries");
            // Reused for each statement's count, so it only holds the latest table's figure.
            int affectedRows=0;
            // All seven statements are prepared before any runs. If any prepare throws, none of
            // the deletes execute.
            try (PreparedStatement ps = con.prepareStatement("delete from TPI_RELATIONSHIP_MAPPING");
                    PreparedStatement ps1 = con.prepareStatement("delete from TPI_RELATIONSHIP_TYPE");
                    PreparedStatement ps2 = con.prepareStatement("delete from ITOM_RELATIONSHIP_MODULEMAPPING");
                    PreparedStatement ps3 = con.prepareStatement("delete from ITOM_RELATIONSHIPS");
                    PreparedStatement ps4 = con.prepareStatement("delete from ITOM_ELEMENT_RESOURCE_MAPPER");
                    PreparedStatement ps5 = con.prepareStatement("delete from ITOM_ELEMENT_DETAILS");
                    PreparedStatement ps6 = con.prepareStatement("delete from ITOM_ELEMENTS");
            ) {
                affectedRows = ps.executeUpdate();
                logger.log(Level.INFO, "TPI_RELATIONSHIP_MAPPING.delete() :: affected row count : [" + affectedRows + "]");
                affectedRows = ps1.executeUpdate();
                logger.log(Level.INFO, "TPI_RELATIONSHIP_TYPE.delete() :: affected row count : [" + affectedRows + "]");
                affectedRows = ps2.executeUpdate();
                logger.log(Level.INFO, "ITOM_RELATIONSHIP_MODULEMAPPING.delete() :: affected row count : [" + affectedRows + "]");
                affectedRows = ps3.executeUpdate();
                logger.log(Level.INFO, "ITOM_RELATIONSHIPS.delete() :: affected row count : [" + affectedRows + "]");
                affectedRows = ps4.executeUpdate();
                logger.log(Level.INFO, "ITOM_ELEMENT_RESOURCE_MAPPER.delete() :: affected row count : [" + affectedRows + "]");
                affectedRows = ps5.executeUpdate();
                logger.log(Level.INFO, "ITOM_ELEMENT_DETAILS.delete() :: affected row count : [" + affectedRows + "]");
                affectedRows = ps6.executeUpdate();
                logger.log(Level.INFO, "ITOM_ELEMENTS.delete() :: affected row count : [" + affectedRows + "]");
            }
            logger.log(Level.INFO, "TPI_RELATIONSHIP_MAPPING, TPI_RELATIONSHIP_TYPE, ITOM_RELATIONSHIP_MODULEMAPPING, ITOM_RELATIONSHIPS, "
                    + "ITOM_ELEMENT_RESOURCE_MAPPER, ITOM_ELEMENT_DETAILS, ITOM_ELEMENTS tables are cleared");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in removeTPIRelationshipEntries ", e);
        }
    }

    /**
     * Remove Stale Entries for ADS
     *
     * @param con, DB connection
     *
     */
    private void checkAndRemoveStaleADSEntries(Connection con) {
        // A row is deleted only if both API_NAME and API_URL equal one of the two given pairs; a
        // row matching on just one column stays.
        String delQuery = "DELETE FROM ADSProductAPIs WHERE (API_NAME= 'UPDATE_PASSWORD' AND API_URL ='/api/json/v2/admin/assignNewPassword') OR (API_NAME= 'CHANGE_PASSWORD' AND API_URL ='/api/json/admin/changePassword');";
        logger.log(Level.INFO,"Query to remove stale entries :: {0}",delQuery);
        // Failures are logged and swallowed, so preAnalyzerUtil goes on to its next step.
        try (PreparedStatement delStmt = con.prepareStatement(delQuery)) {
            int rowsCount = delStmt.executeUpdate();
            logger.log(Level.INFO,"Number of rows deleted :: {0}",rowsCount);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in checkAndRemoveStaleADSEntries ", e);
        }
    }

    private void checkAndRemoveStaleDTSEntries(Connection con) {
        // Each query deletes child rows whose instance or schedule ID no longer appears in the
        // parent table named in its subquery.
        String[] queries = {
            "DELETE FROM MaintenanceDevices WHERE MD_INSTANCEID NOT IN (SELECT MS_INSTANCEID FROM MaintenanceTask)",
            "DELETE FROM CalendarSchedule WHERE CS_SCHEDULEID NOT IN (SELECT S_SCHEDULEID FROM OPMSchedule)",
            "DELETE FROM TaskInput WHERE TI_SCHEDULEID NOT IN (SELECT S_SCHEDULEID FROM OPMSchedule)"
        };

        // Each query has its own try, so a failure on one table still lets the other two run.
        for (String query : queries) {
            try (PreparedStatement stmt = con.prepareStatement(query)) {
                int rowsDeleted = stmt.executeUpdate();
                logger.log(Level.INFO, "Deleted {0} orphaned rows using query: {1}", new Object[]{rowsDeleted, query});
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred in checkAndRemoveStaleDTSEntries ", e);
            }
        }
    }

    /**
     * Update Report ID Values
     *
     * @param con, DB connection
     *
     */
    private void updateReportIdOrphanedRowValues(Connection con) {
        // The whole update is skipped unless the BatchStartID check reports a positive count. That
        // check also returns false on any error, so a failed check changes no rows.
        if (!isCentralHasEssToEEMigratedProbe(con)){
            return;
        }
        StringBuffer finalQuery = new StringBuffer();
        // Built once and reused as the template for every table and column pair.
        StringBuffer updateQuery = getReportIdOrphanedRowsUpdateQuery(con);
        // Report-ID tables come first, then user-ID tables. QueryBlockUserMap and
        // REPORTUSERDETAILS appear in both maps, so each gets blocks from both. For example,
        // REPORTUSERDETAILS gets REPORTID, then USERID, then MODUSERID.
        finalQuery.append(getReportIdOrphanedRowsFinalQuery(getReportIDTablesForOrphanedRowsUpdate(), updateQuery));
        finalQuery.append(getReportIdOrphanedRowsFinalQuery(getUserIDTablesForOrphanedRowsUpdate(), updateQuery));
        logger.log(Level.INFO,"Query to update stale entries :: {0}",finalQuery.toString());
        // All blocks go to the database as one statement, so the logged count is whatever the
        // driver reports for that combined batch.
        try (PreparedStatement updateStmt = con.prepareStatement(finalQuery.toString())) {
             int rowsCount = updateStmt.executeUpdate();
            logger.log(Level.INFO,"Number of rows updated :: {0}",rowsCount);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in updateOrphanedRowValues ", e);
        }
    }


    /**
     * Check whether central has migrated ess probes to ee
     */
    private boolean isCentralHasEssToEEMigratedProbe(Connection con) {
        // COUNT(NOCServerProtocol) counts non-null values. The outer count is therefore zero
        // whenever CentralDetails has any non-null NOCServerProtocol; otherwise it is the number
        // of BatchStartID rows with StartID above 1.
        String query = "SELECT COUNT(StartID) from BatchStartID where (SELECT COUNT(NOCServerProtocol) from CentralDetails) = 0 and StartID > 1;";
        try {
            try(PreparedStatement statement = con.prepareStatement(query);
                ResultSet rs = statement.executeQuery()) {
                // A COUNT query returns one row, so the false fallback after the try is normally
                // reached only when preparing or executing throws.
                if (rs.next()) {
                    boolean isCentralHasEssToEEMigratedProbe = rs.getInt(1) > 0;
                    logger.log(Level.INFO, "isCentralHasEssToEEMigratedProbe :: {0}", isCentralHasEssToEEMigratedProbe);
                    return isCentralHasEssToEEMigratedProbe;
                }
            }
        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception while checking isCentralHasEssToEEMigratedProbe ", e);
        }
        logger.log(Level.INFO, "isCentralHasEssToEEMigratedProbe :: {0}", false);
        return false;
    }

    private StringBuffer getReportIdOrphanedRowsUpdateQuery(Connection con){
        // The current schema name is quoted into the INFORMATION_SCHEMA lookup, so each block acts
        // only on tables present in that schema.
        String dbSchema = DBAUtil.getCurrentSchema(con);
        StringBuffer updateQuery = new StringBuffer();
        // $TABLENAME$ and $COLUMNNAME$ are placeholders filled in per table and column by
        // getReportIdOrphanedRowsFinalQuery. Each filled block runs only if that table exists in
        // the schema.
        updateQuery.append("IF EXISTS ( SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = '");
        updateQuery.append(dbSchema);
        updateQuery.append("' AND TABLE_NAME = '$TABLENAME$') BEGIN ");
        // Constraint checks are off during the UPDATE so that shifting a key column is not
        // rejected by constraints that refer to the old values; they are turned back on right
        // after.
        updateQuery.append("ALTER TABLE $TABLENAME$ NOCHECK CONSTRAINT ALL ");
        // Adds 10000000000 to every value below that bound; for example, a REPORTID of 42 becomes
        // 10000000042.
        updateQuery.append("UPDATE $TABLENAME$ SET $COLUMNNAME$ = $COLUMNNAME$ + 10000000000 ");
        // Values already at or above 10000000000 are left alone, so a second run does not shift
        // rows the first run moved.
        updateQuery.append("WHERE $COLUMNNAME$ < 10000000000 ");
        updateQuery.append("ALTER TABLE $TABLENAME$ CHECK CONSTRAINT ALL ");
        // The UVHValues GENVALUES entry for the same table and column is shifted by the same
        // amount and under the same bound, keeping it in line with the shifted column.
        updateQuery.append(" UPDATE UVHValues set GENVALUES = GENVALUES + 10000000000 ");
        updateQuery.append("WHERE TABLE_NAME = '$TABLENAME$' and COLUMN_NAME = '$COLUMNNAME$' and ");
        updateQuery.append(" GENVALUES < 10000000000 END ");
        return updateQuery;
    }

    private String getReportIdOrphanedRowsFinalQuery(Map<String, Object> tableMap, StringBuffer updateQuery){
        StringBuffer query = new StringBuffer();
        // Keys are taken in the map's iteration order; for the LinkedHashMaps passed here that is
        // insertion order, so blocks follow the order tables were put.
        List<String> tableList = new LinkedList<>(tableMap.keySet());
        for(String table : tableList) {
            Object colName = tableMap.get(table);
            // A String value yields one block, and a List yields one block per column. Any other
            // value type, including null, is logged and skipped.
            if(colName instanceof String) {
                // replaceAll treats its first argument as a regular expression, hence the escaped
                // dollar signs. Every occurrence of each placeholder in the template is replaced.
                query.append(updateQuery.toString().replaceAll("\\$TABLENAME\\$", table).replaceAll("\\$COLUMNNAME\\$", (String) colName));
            } else if (colName instanceof List) {
                List<String> colNames = (List<String>) colName;
                for (String column : colNames) {
                    query.append(updateQuery.toString().replaceAll("\\$TABLENAME\\$", table).replaceAll("\\$COLUMNNAME\\$", column));
                }
            } else {
                logger.log(Level.WARNING,"Invalid column name for table {0}", table);
            }
        }
        return query.toString();
    }

    private Map<String, Object> getReportIDTablesForOrphanedRowsUpdate(){
        // Maps each table to the single ID column to shift; iteration follows the put order.
        Map<String, Object> reportIDMigrationTables = new LinkedHashMap<>();
        reportIDMigrationTables.put("REPORTBUILDERTOMOIDMAPPING", "REPORTID");
        reportIDMigrationTables.put("CustomQueryBlock", "REPORTID");
        reportIDMigrationTables.put("QueryBlockUserMap", "REPORTID");
        reportIDMigrationTables.put("CPReportToRule", "REPORTID");
        reportIDMigrationTables.put("REPORTUSERDETAILS", "REPORTID");
        reportIDMigrationTables.put("ReportDefaultBusinessRule", "REPORTID");
        reportIDMigrationTables.put("ReportDefaultVendor", "REPORTID");
        reportIDMigrationTables.put("ReportDefaultSSID", "ID");
        reportIDMigrationTables.put("MerakiOrgNetworkFilter", "ID");
        reportIDMigrationTables.put("ReportDefinition", "ID");
        reportIDMigrationTables.put("ReportWidgetID", "ID");
        return reportIDMigrationTables;
    }

    private Map<String, Object> getUserIDTablesForOrphanedRowsUpdate(){
        // Values are either one column name or a list of names, matching the two branches in
        // getReportIdOrphanedRowsFinalQuery.
        Map<String, Object> userIDTableMap = new LinkedHashMap<>();
        userIDTableMap.put("QueryBlockUserMap","USER_ID");
        userIDTableMap.put("QueryVariablesUserMap","USER_ID");
        userIDTableMap.put("SCHEDULETOUSERMAPPING", Arrays.asList("USERID", "LAST_MODIFIED_USERID"));
        userIDTableMap.put("REPORTUSERDETAILS", Arrays.asList("USERID", "MODUSERID"));
        return userIDTableMap;
    }

    /**
     * Handle LLDPCache
     *
     * @param con, DB connection
     *
     */
    protected void handleLLDPCache(Connection con) {
        // Deletes every LLDPCACHE row rather than filling the null columns. Errors are logged here
        // and not rethrown.
        String delQuery = "delete from LLDPCACHE";
        logger.log(Level.INFO,"Query to remove LLDPCACHE table entries :: {0}",delQuery);
        try (PreparedStatement delStmt = con.prepareStatement(delQuery)) {
            int rowsCount = delStmt.executeUpdate();
            logger.log(Level.INFO,"Number of rows deleted :: {0}",rowsCount);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in handleLLDPCache ", e);
        }
    }

    /**
     * Method for handling the missing table actions using required external hooks.
     * @param connection, db connection
     * @param tableName, missing table
     * @param actionFailureMessage, failure exception
     */
    public void doMissingTableActionExternally(Connection connection, String tableName, StringBuilder actionFailureMessage) {
        try {
            // Public, unlike the other hooks, and with no table case, so every call only logs the
            // warning.
            switch (tableName) {
                default ->
                        logger.log(Level.WARNING, "{0}doMissingTableActionExternally flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
            }
        } catch (Exception e) {
            actionFailureMessage.append(e);
            logger.log(Level.SEVERE, "Exception occurred in checkAndRemoveStaleADSEntries ", e);
        }
    }

    /**
     * Remove Foreign Key Constraints for routing archive tables
     *
     * @param con, DB connection
     *
     */
    private void removeForeignKeyInRoutingTables(Connection con) {
        // Each MetaTable row for the two flap-history lookup tables names one archive table. That
        // table's foreign keys are removed both from the database and from the
        // ConstraintDefinition metadata.
        String metatableQuery = "SELECT ARCHIVETABLENAME, LOOKUPTABLENAME, ENDTIME FROM MetaTable WHERE LOOKUPTABLENAME IN ('RouteFlapHistory', 'NeighbourFlapHistory')";
        // Collects one quoted, comma-terminated name per archive table; the trailing comma is cut
        // after the loop.
        StringBuffer constraintDefinitionQuery = new StringBuffer("SELECT CONSTRAINT_NAME from ConstraintDefinition cd INNER JOIN TableDetails td ON cd.TABLE_ID=td.TABLE_ID INNER JOIN FKDefinition fd ON cd.CONSTRAINT_ID=fd.FK_CONSTRAINT_ID WHERE td.TABLE_NAME IN (");
        try (PreparedStatement statement = con.prepareStatement(metatableQuery);
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                String archiveTableName = rs.getString("ARCHIVETABLENAME");
                constraintDefinitionQuery.append("'").append(archiveTableName).append("',");
                String fkConstraintQuery = "SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE TABLE_NAME = ? AND CONSTRAINT_TYPE = 'FOREIGN KEY'";
                // Execute the query for FK constraints for archive table
                ResultSet rs_fk = null;
                try (PreparedStatement statement_fk = con.prepareStatement(fkConstraintQuery)) {
                    // INFORMATION_SCHEMA is searched with the lowercased archive name, while the
                    // ConstraintDefinition list keeps the name as returned by MetaTable.
                    statement_fk.setString(1, archiveTableName.toLowerCase());
                    rs_fk = statement_fk.executeQuery();
                    while (rs_fk.next()) {
                        //Iterate all FK and drop their index and constraint
                        String constraintName = rs_fk.getString("CONSTRAINT_NAME");
                        // Each foreign key found is dropped together with an index named after it.
                        // Failures inside are logged per statement.
                        dropIndexAndConstraint(archiveTableName, constraintName, con);
                    }
                } catch (Exception e) {
                    // A failure here is logged and the loop moves on to the next archive table,
                    // whose name is already in the ConstraintDefinition list.
                    logger.log(Level.SEVERE, "Exception occurred in removeForeignKeyInRoutingTables", e);
                } finally {
                    // rs_fk is opened outside the try-with-resources, so it is closed here by
                    // hand.
                    try{
                        if(rs_fk != null) {
                            rs_fk.close();
                        }
                    }catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occurred while closing Resultset in removeForeignKeyInRoutingTables", e);
                    }
                }
            }
            // Drops the last comma and closes the list; for example, "IN ('A','B'," becomes "IN
            // ('A','B')".
            constraintDefinitionQuery.setLength(constraintDefinitionQuery.length() - 1);
            constraintDefinitionQuery.append(")");
            // Runs once after all archive tables are processed, so metadata rows for all of them
            // are removed together.
            removeFromConstraintDefinitionTable(constraintDefinitionQuery.toString(), con);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in removeForeignKeyInRoutingTables", e);
        }
    }

    private void dropIndexAndConstraint(String archiveTableName, String constraintName, Connection con) {
        // First DROP INDEX on the constraint name plus the _idx suffix, then ALTER TABLE ... DROP
        // CONSTRAINT IF EXISTS. The constraint name is double-quoted so its exact case is kept.
        String[] queries = {"DROP INDEX " + constraintName + "_idx", "ALTER TABLE " + archiveTableName + " DROP CONSTRAINT IF EXISTS \"" + constraintName + "\""};
        // Each statement has its own try, so a failed index drop does not stop the constraint
        // drop.
        for (String query : queries) {
            logger.log(Level.INFO,"Query to remove foreign key :: {0}",query);
            try (PreparedStatement stmt = con.prepareStatement(query)) {
                int affectedRows = stmt.executeUpdate();
                logger.log(Level.INFO,"Foreign key removed successfully from {0} table. Rows affected :: {1}", new Object[]{archiveTableName, affectedRows});
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred in dropIndexAndConstraint", e);
            }
        }
    }

    private void removeFromConstraintDefinitionTable(String query, Connection con) {
        logger.log(Level.INFO, "Query to remove foreign key from ConstraintDefinition table :: {0}", query);
        try (PreparedStatement stmt = con.prepareStatement(query);
             ResultSet rs = stmt.executeQuery()) {
            // Builds an IN list from every constraint name the metadata join returned.
            StringBuffer deleteQuery = new StringBuffer("DELETE FROM ConstraintDefinition WHERE CONSTRAINT_NAME IN (");
            boolean hasConstraints = false;
            while (rs.next()) {
                String constraintName = rs.getString("CONSTRAINT_NAME");
                deleteQuery.append("'").append(constraintName).append("',");
                hasConstraints = true;
            }
            // The flag keeps the DELETE from running when no rows came back. With rows, the
            // trailing comma is trimmed before the list is closed.
            if (hasConstraints) {
                deleteQuery.setLength(deleteQuery.length() - 1);
                deleteQuery.append(")");
                try (PreparedStatement deleteStmt = con.prepareStatement(deleteQuery.toString())) {
                    int affectedRows = deleteStmt.executeUpdate();
                    logger.log(Level.INFO, "Foreign keys removed successfully from ConstraintDefinition table. Rows affected :: {0}", affectedRows);
                }
            } else {
                logger.log(Level.INFO, "No foreign keys found to remove from ConstraintDefinition table.");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in removeFromConstraintDefinitionTable", e);
        }
    }

    private void cleanupMobileAppDupEntries() {
        try {
            logger.log(Level.INFO, "DBAExternalHooks.cleanupMobileAppDupEntries() :: Going to clean up Mobile App related entries from the table MobileAppDetails.");
            // Reads through the persistence layer rather than the JDBC connection, sorted by
            // LASTACCESSTIME ascending, so later rows for a device are the more recently accessed
            // ones.
            SelectQuery selectQuery = new SelectQueryImpl(new Table("MobileAppDetails"));
            selectQuery.addSelectColumn(new Column("MobileAppDetails","*"));
            selectQuery.addSortColumn(new SortColumn(new Column("MobileAppDetails","LASTACCESSTIME"), true));
            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows("MobileAppDetails");
            List<Long> ids = new ArrayList<>();
            // Holds, per DEVICEID, the ID of the latest row seen so far.
            Map<String,Long> deviceIdToRowIDMap = new HashMap<>();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long id = (Long) row.get("ID");
                String deviceId = (String) row.get("DEVICEID");
                // When a device repeats, the ID kept so far is queued for deletion and replaced,
                // so only the most recently accessed row survives. For example, rows 1 (t=10), 5
                // (t=20) and 3 (t=30) for one device queue 1, then 5, and keep 3.
                if(deviceIdToRowIDMap.containsKey(deviceId)) {
                    ids.add(deviceIdToRowIDMap.get(deviceId));
                }
                deviceIdToRowIDMap.put(deviceId,id);
            }
            // All queued IDs go into one IN criterion and are removed with a single
            // DataAccess.delete call.
            Criteria criteria = new Criteria(new Column("MobileAppDetails", "ID"), ids.toArray(), QueryConstants.IN);
            DataAccess.delete("MobileAppDetails", criteria);
            logger.log(Level.INFO, "DBAExternalHooks.cleanupMobileAppDupEntries() :: Cleaned up entries from table: MobileAppDetails");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "DBAExternalHooks.cleanupMobileAppDupEntries() :: Exception occurred while cleaning up Mobile App related entries. ", e);
        }
    }

    private void cleanDuplicatesAndTrimAlertTable(Connection con, boolean isPgSQLDB) {
        try {
            // Counts how many id values occur more than once, not how many rows are duplicated;
            // two ids each used three times give 2.
            String dupCheckQuery = "SELECT COUNT(*) AS duplicate_groups FROM (SELECT id FROM alert GROUP BY id HAVING COUNT(*) > 1) tempTable";
            try (PreparedStatement dupCheckStmt = con.prepareStatement(dupCheckQuery);
                 ResultSet rs = dupCheckStmt.executeQuery()) {
                int duplicateGroups = 0;
                if (rs.next()) {
                    duplicateGroups = rs.getInt("duplicate_groups");
                }
                logger.log(Level.INFO, "Duplicate id groups in alert table :: {0}", duplicateGroups);
                if (duplicateGroups > 0) {
                    // Both dialects do the same work. dup_rn numbers rows within each id by
                    // entity, rn numbers all rows by entity, and each row with dup_rn above 1 gets
                    // MAX(id) plus its rn. With max id 50, a second row with rn 4 becomes 54, so
                    // every new id lies above the old maximum.
                    String updateQuery = isPgSQLDB
                            ? "UPDATE alert AS a SET id = m.max_id + d.rn FROM (SELECT entity, ROW_NUMBER() OVER (PARTITION BY id ORDER BY entity) AS dup_rn, ROW_NUMBER() OVER (ORDER BY entity) AS rn FROM alert) d CROSS JOIN (SELECT MAX(id) AS max_id FROM alert) m WHERE a.entity = d.entity AND d.dup_rn > 1;"
                            : "UPDATE a SET id = m.max_id + d.rn FROM alert a JOIN (SELECT entity, ROW_NUMBER() OVER (PARTITION BY id ORDER BY entity) AS dup_rn, ROW_NUMBER() OVER (ORDER BY entity) AS rn FROM alert) d ON a.entity = d.entity CROSS JOIN (SELECT MAX(id) AS max_id FROM alert) m WHERE d.dup_rn > 1;";
                    try (PreparedStatement updateStmt = con.prepareStatement(updateQuery)) {
                        int rowsCount = updateStmt.executeUpdate();
                        logger.log(Level.INFO, "Number of duplicate rows updated in alert table :: {0}", rowsCount);
                    }
                } else {
                    logger.log(Level.INFO, "No duplicate rows found in alert table.");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while handling duplicates in alert table ", e);
        }
        // The trim runs in its own try, so a failure in the duplicate step does not skip it.
        try {
            // PostgreSQL measures length with LENGTH, and the other dialect with LEN.
            String lengthCheckQuery = isPgSQLDB
                    ? "SELECT COUNT(*) AS long_message_count FROM alert WHERE LENGTH(mmessage) > 8000;"
                    : "SELECT COUNT(*) AS long_message_count FROM alert WHERE LEN(mmessage) > 8000;";
            try (PreparedStatement stmt = con.prepareStatement(lengthCheckQuery);
                 ResultSet rs = stmt.executeQuery()) {
                int longMessageCount = 0;
                if (rs.next()) {
                    longMessageCount = rs.getInt("long_message_count");
                }
                logger.log(Level.INFO, "Alert messages with length > 8000 :: {0}", longMessageCount);
                if (longMessageCount > 0) {
                    // Keeps the first 8000 characters; a 9000-character message loses its last
                    // 1000, and shorter ones are not touched.
                    String trimMessageQuery = isPgSQLDB
                            ? "UPDATE alert SET mmessage = SUBSTRING(mmessage, 1, 8000) WHERE LENGTH(mmessage) > 8000;"
                            : "UPDATE alert SET mmessage = SUBSTRING(mmessage, 1, 8000) WHERE LEN(mmessage) > 8000;";
                    try (PreparedStatement trimStmt = con.prepareStatement(trimMessageQuery)) {
                        int rowsCount = trimStmt.executeUpdate();
                        logger.log(Level.INFO, "Number of alert messages trimmed to 8000 characters :: {0}", rowsCount);
                    }
                } else {
                    logger.log(Level.INFO, "No alert messages found with length > 8000.");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while trimming alert mmessage column ", e);
        }
    }

    private void performFWAMilestoneCorruptionCheck(Connection con, boolean isPgSQLDB) {
        // Tables in this list are checked with a full COUNT(*) query.
        String tables = "'live_report_year_tablet','live_report_year_tmp','evt_count_tablet','evt_trend_hour','evt_trend_day','evt_vs_pri_hr_trend_tmp','evt_vs_pri_hr_trend','evt_vs_pri_dow_trend_tmp','evt_vs_pri_dow_trend','protocol_bandwidth_tablet','bw_trend_hour','bw_trend_day','bw_pro_hr_trend_tmp','bw_pro_hr_trend','bw_pro_dow_trend_tmp','bw_pro_dow_trend','reportsummary_temp','reportsummary','vpn_trend_tablet','vpn_trend_hour','vpn_hr_trend','vpn_hr_trend_tmp','user_vs_bandwidth_tablet','dest_vs_bandwidth_tablet','evt_vs_cli_tablet','virus_vs_cli_tablet','attack_vs_cli_tablet','req_vs_cli_tablet','vpn_evt_vs_pro_tablet','user_vs_protocol_tablet','rules_vs_pro_tablet','absoluterules_tablet','cache_vs_cli_tablet','mgmt_tablet','spam_vs_cli_tablet','live_report_mo_tmp','live_report_dy_tmp','live_report_tablet_inter_tmp','live_report_tablet_tmp2','live_report_tablet_tmp','live_report_hr_tmp'";
        // Tables in this list are only read with LIMIT 1.
        String limitTables = "'absoluterules_hr','attack_vs_cli_hr','cache_vs_cli_hr','http_vs_url_hr','peer_vs_url_hr','dest_vs_bandwidth_hr','evt_count_hr','evt_vs_cli_hr','live_report_hr','live_report_dy','live_report_mo','live_report_year','protocol_bandwidth_hr','req_vs_cli_hr','rules_vs_pro_hr','spam_vs_cli_hr','user_vs_bandwidth_hr','user_vs_protocol_hr','virus_vs_cli_hr','vpn_evt_vs_pro_hr','mgmtrecords','security_overview_hr','reportbuildingblockgroup','ruledetails','objecttochildonetonmapping'";
        // If the FWACorruptedTables system property is set, it is appended verbatim to the
        // COUNT(*) list, so it must use the same comma-separated, single-quoted format.
        String newCorruptedTables = System.getProperty("FWACorruptedTables", null);
        if(newCorruptedTables != null){
            tables = tables + "," + newCorruptedTables;
        }
        logger.log(Level.INFO,"Limit Tables List  :: {0}", limitTables);
        List<String> corruptedTableList = new ArrayList<>();
        // Both checks add to the same list; tables whose corruption a handler dealt with are not
        // added.
        checkTableCorrupted(con, tables, false, corruptedTableList);
        checkTableCorrupted(con, limitTables, true, corruptedTableList);
        List<String>  missingTableList =new ArrayList<>();
        // Boolean.getBoolean is true only when the isSkipFWADBCheck system property equals "true",
        // ignoring case. In that case the missing-table check is skipped and the list stays empty.
        if(!Boolean.getBoolean("isSkipFWADBCheck")) {
            missingTableList = FWAMilestoneCorruptionHandler.getInstance().CheckFWAMissingTables();
        }
        // Any corrupted or missing table sets both properties to "true"; this method never sets
        // them back.
        if(corruptedTableList.size() > 0 || missingTableList.size() > 0) {
            System.setProperty("dba.milestone.check.fwa.corrupted", "true");
            System.setProperty("dba.milestone.block.upgrade", "true");
        }
    }

    private void checkTableCorrupted(Connection con, String tables, boolean isLimit, List<String> corruptedTableList) {
        logger.log(Level.INFO, "isLimit :: {0}", isLimit);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<String> tableList = new ArrayList<>();
        // Corruption in these tables is logged but kept out of the reported list; the match uses
        // the lowercased table name.
        String[] skipFWAtables = {"live_report_year_tablet",
                "live_report_year_tmp",
                "live_report_year",
                "evt_count_tablet",
                "evt_trend_hour",
                "evt_trend_day",
                "evt_vs_pri_hr_trend_tmp",
                "evt_vs_pri_hr_trend",
                "evt_vs_pri_dow_trend_tmp",
                "evt_vs_pri_dow_trend",
                "protocol_bandwidth_tablet",
                "bw_trend_hour",
                "bw_trend_day",
                "bw_pro_hr_trend_tmp",
                "bw_pro_hr_trend",
                "bw_pro_dow_trend_tmp",
                "bw_pro_dow_trend",
                "reportsummary_temp",
                "reportsummary",
                "vpn_trend_tablet",
                "vpn_trend_hour",
                "vpn_hr_trend",
                "vpn_hr_trend_tmp",
                "rules_vs_pro_tablet"
        };
        List<String> skipFWATableList = new ArrayList<>(Arrays.asList(skipFWAtables));
        try {
            // Only names present in INFORMATION_SCHEMA are checked, so a listed table that does
            // not exist is skipped without a message.
            String query = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME IN (" + tables + ");";
            stmt = con.prepareStatement(query);
            rs = stmt.executeQuery();
            while (rs.next()) {
                tableList.add(rs.getString("table_name"));
            }
            logger.log(Level.INFO,"tableList :: {0}",tableList);
            for(String tableName : tableList) {
                try{
                    logger.log(Level.INFO,"tableName :: {0}",tableName);
                    // The previous result set and statement are closed before the next pair opens,
                    // so at most one pair is open at a time. The first pass closes the table-list
                    // query, which was already read into tableList.
                    rs.close();
                    stmt.close();
                    // The result is never read; what matters is only whether executing the query
                    // throws.
                    if(!isLimit) {
                         stmt = con.prepareStatement("SELECT COUNT(*) FROM " + tableName);
                    } else {
                        stmt = con.prepareStatement("SELECT * FROM " + tableName + " LIMIT 1");
                    } 
                    rs = stmt.executeQuery();
                } catch (PSQLException e) {
                    logger.log(Level.SEVERE,"CORRUPTED TABLE :: {0}", tableName);
                    logger.log(Level.SEVERE,"Exception in corrupted table :: ", e);
                    // A table is listed only if neither handler deals with it and it is not in the
                    // skip list.
                    if(!handleCorruption(con, tableName, e.getMessage())) {
                        if (!skipFWATableList.contains(tableName.toLowerCase())) {
                            corruptedTableList.add(tableName);
                        } else {
                            logger.log(Level.INFO, "FWA corrupted historic table - {0} excluded in corrupted table list", tableName);
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception occurred while verifying corruption for table :: {0} ", tableName);
                    logger.log(Level.SEVERE, "Exception :: ", ex);
                }
            }
        } catch (Exception ex){
            logger.log(Level.SEVERE, "Exception occurred while verifying if table exists to veriy for corruption ", ex);
        } finally {
            try {
                if(rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception occurred while closing result set ", ex);
            }
            try {
                if(stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception occurred while closing statement ", ex);
            }
        }
    }

    private boolean handleCorruption(Connection connection, String tableName,String errorMessage){
        Map<String, Object> pgsqlCorruptionDetails = new HashMap<>();
        pgsqlCorruptionDetails.put("ErrorMessage", errorMessage);
        // DBAActionUtil.handleCorruptions is tried first, with the error text under the
        // ErrorMessage key. The FWA handler runs only if that returns false.
        boolean corruptionStatus = DBAActionUtil.handleCorruptions(connection, tableName, pgsqlCorruptionDetails, logger);
        if (!corruptionStatus) {
            corruptionStatus = FWAMilestoneCorruptionHandler.getInstance().handleCorruptedTable(connection, tableName);
            logger.log(Level.INFO ,"corruption of table handling : {0} status : {1} ",new Object[]{tableName, corruptionStatus});
        }
        // True means one of the two handlers dealt with the table, which keeps it out of the
        // corrupted list.
        return corruptionStatus;
    }
}
