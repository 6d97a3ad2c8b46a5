/*
 * Exercises DBAExternalHooks against the database that DBATestSupport prepares. Each test loads a
 * SQL fixture or builds tables, calls preAnalyzerUtil or a table action hook, and then checks the
 * rows left behind, the system properties set or the log lines captured. Handlers added by
 * captureLog stay on the logger for the rest of the run, so each test reads only the list that its
 * own call returned.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.DBAType;
import com.calvodex.itom.healthchecker.dbanalyzer.ppm.FWAMilestoneCorruptionHandler;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.StringJoiner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DBAExternalHooksTest extends DBATestSupport {

    private final DBAExternalHooks hooks = new DBAExternalHooks();

    @Test
    void preAnalyzerUtilCleansUpBeforeAPpmUpgrade() throws Exception {
        // At build 128000 every cleanup step except TPI runs. The assertions that follow pin the
        // exact rows each step leaves.
        assertEquals("ADS DTS ROUTING MOBILE ALERT", cleanupStepsRun(DBAType.PPM, 128000));

        assertEquals(List.of("UPDATE_PASSWORD /api/json/v3/admin/assignNewPassword"), rows("SELECT * FROM ADSProductAPIs"));
        assertEquals(List.of("1 1 1"), rows("SELECT (SELECT COUNT(*) FROM MaintenanceDevices), (SELECT COUNT(*) FROM CalendarSchedule), (SELECT COUNT(*) FROM TaskInput)"));
        assertEquals(List.of("3", "9"), rows("SELECT ID FROM MobileAppDetails ORDER BY ID"));
        // ALERT leaves one row per entity; for example, entity b keeps id 9 and its 8000-character
        // message.
        assertEquals(List.of("a 5 1", "b 9 8000", "c 7 1"), rows("SELECT entity, id, LENGTH(mmessage) FROM alert ORDER BY entity"));
        // ROUTING also drops the foreign key index of routeflaphistory_1.
        assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM pg_indexes WHERE indexname = 'routeflaphistory_1_fk_idx'"));
    }

    @Test
    void preAnalyzerUtilRunsEachStepOnlyInItsBuildRange() throws Exception {
        // Each step drops out as the build rises: ADS is gone at 128164, DTS at 128581, ALERT at
        // 128595, ROUTING at 128656 and MOBILE at 128678. TPI runs at 128330 but not at 128164 or
        // 128581. A SCHEDULER run does no cleanup even at 128000.
        assertEquals("DTS ROUTING MOBILE ALERT", cleanupStepsRun(DBAType.PPM, 128164));
        assertEquals("DTS TPI ROUTING MOBILE ALERT", cleanupStepsRun(DBAType.PPM, 128330));
        assertEquals("ROUTING MOBILE ALERT", cleanupStepsRun(DBAType.PPM, 128581));
        assertEquals("ROUTING MOBILE", cleanupStepsRun(DBAType.PPM, 128595));
        assertEquals("MOBILE", cleanupStepsRun(DBAType.PPM, 128656));
        assertEquals("", cleanupStepsRun(DBAType.PPM, 128678));
        assertEquals("", cleanupStepsRun(DBAType.SCHEDULER, 128000));
    }

    @Test
    void reportIdShiftIsBuiltForAnotherDatabaseWithMigratedProbesOnly() throws Exception {
        execute(resource("/pre-analyzer-fixture.sql"));
        List<String> log = captureLog();
        // With the third argument true (PostgreSQL), no report ID shift query is logged.
        hooks.preAnalyzerUtil(con, 128566, true, DBAType.PPM, false);
        assertTrue(log.stream().noneMatch(message -> message.startsWith("Query to update stale entries")));

        // With false, the logged query wraps the REPORTBUILDERTOMOIDMAPPING update in an IF EXISTS
        // check on the public schema and shifts REPORTID and MODUSERID by the same amount.
        hooks.preAnalyzerUtil(con, 128566, false, DBAType.PPM, false);
        String shiftQuery = log.stream().filter(message -> message.startsWith("Query to update stale entries")).findFirst().orElseThrow();
        assertTrue(shiftQuery.contains("IF EXISTS ( SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'public' AND TABLE_NAME = 'REPORTBUILDERTOMOIDMAPPING') BEGIN "
                + "ALTER TABLE REPORTBUILDERTOMOIDMAPPING NOCHECK CONSTRAINT ALL UPDATE REPORTBUILDERTOMOIDMAPPING SET REPORTID = REPORTID + 10000000000 "), shiftQuery);
        assertTrue(shiftQuery.contains("UPDATE REPORTUSERDETAILS SET MODUSERID = MODUSERID + 10000000000 "), shiftQuery);

        log.clear();
        // One CentralDetails row stops the shift query from being built, even with false.
        execute("INSERT INTO CentralDetails VALUES ('https')");
        hooks.preAnalyzerUtil(con, 128566, false, DBAType.PPM, false);
        assertTrue(log.stream().noneMatch(message -> message.startsWith("Query to update stale entries")));
    }

    @Test
    void milestoneCheckBlocksTheUpgradeOnCorruptedOrMissingFWATables() throws Exception {
        // The properties are cleared first, since earlier code in the same JVM may have set them.
        System.clearProperty("dba.milestone.check.fwa.corrupted");
        System.clearProperty("dba.milestone.block.upgrade");
        List<String> fwaTables = FWAMilestoneCorruptionHandler.getInstance().CheckFWAMissingTables();
        // Run before any FWA table exists, the missing check returns all 25 names, and each is
        // then created as a one-column table.
        assertEquals(25, fwaTables.size());
        for (String fwaTable : fwaTables) {
            execute("CREATE TABLE " + fwaTable + " (ID INT)");
        }
        // A historic table that fails to read and cannot be repaired is not counted.
        execute("DROP TABLE live_report_year; CREATE VIEW live_report_year AS SELECT 1 / 0 AS ID");
        // The last argument true runs the milestone check. Only the uncounted historic failure is
        // present, so neither property is set.
        hooks.preAnalyzerUtil(con, 130000, true, DBAType.PPM, true);
        assertNull(System.getProperty("dba.milestone.check.fwa.corrupted"));
        assertNull(System.getProperty("dba.milestone.block.upgrade"));

        // A view that divides by zero fails on every read, and TRUNCATE cannot empty a view, so
        // mgmtrecords stays unreadable and both properties become "true".
        execute("DROP TABLE mgmtrecords; CREATE VIEW mgmtrecords AS SELECT 1 / 0 AS ID");
        hooks.preAnalyzerUtil(con, 130000, true, DBAType.PPM, true);
        assertEquals("true", System.getProperty("dba.milestone.check.fwa.corrupted"));
        assertEquals("true", System.getProperty("dba.milestone.block.upgrade"));

        System.clearProperty("dba.milestone.check.fwa.corrupted");
        // With mgmtrecords readable again and ruledetails dropped, the missing table alone sets
        // the corrupted property.
        execute("DROP VIEW mgmtrecords; CREATE TABLE mgmtrecords (ID INT); DROP TABLE ruledetails");
        assertEquals(List.of("ruledetails"), FWAMilestoneCorruptionHandler.getInstance().CheckFWAMissingTables());
        hooks.preAnalyzerUtil(con, 130000, true, DBAType.PPM, true);
        assertEquals("true", System.getProperty("dba.milestone.check.fwa.corrupted"));
        // The view is dropped before the loop because DROP TABLE, even with IF EXISTS, fails on a
        // name that belongs to a view.
        execute("DROP VIEW live_report_year");
        for (String fwaTable : fwaTables) {
            execute("DROP TABLE IF EXISTS " + fwaTable);
        }
    }

    @Test
    void tableActionsEmptyLLDPCacheAndLogTablesWithoutAnExternalFlow() throws Exception {
        execute(resource("/pre-analyzer-fixture.sql"));
        List<String> log = captureLog();
        StringBuilder actionFailureMessage = new StringBuilder();

        // The null column hook empties LLDPCACHE but leaves alert with its 3 rows and a log line,
        // and neither call adds to the failure message.
        hooks.doNullColActionExternally(con, "LLDPCACHE", List.of("ID"), actionFailureMessage);
        hooks.doNullColActionExternally(con, "alert", List.of("id"), actionFailureMessage);
        hooks.doMissingTableActionExternally(con, "alert", actionFailureMessage);

        assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM LLDPCACHE"));
        assertEquals(List.of("3"), rows("SELECT COUNT(*) FROM alert"));
        assertEquals("", actionFailureMessage.toString());
        assertTrue(log.contains(" [DB_ACTION] NullColAction flow is not specified externally for tableName :: alert"), log.toString());
        assertTrue(log.contains(" [DB_ACTION] doMissingTableActionExternally flow is not specified externally for tableName :: alert"), log.toString());
    }

    /**
     * Sets the fixture up afresh, runs preAnalyzerUtil for a PostgreSQL database, and names the
     * cleanup steps whose rows changed.
     */
    private String cleanupStepsRun(DBAType dbaType, int baseBuildNumber) throws Exception {
        // Reloading the fixture on every call makes each build number start from the same rows.
        execute(resource("/pre-analyzer-fixture.sql"));
        hooks.preAnalyzerUtil(con, baseBuildNumber, true, dbaType, false);
        StringJoiner steps = new StringJoiner(" ");
        addIfTrue(steps, "ADS", "SELECT COUNT(*) = 1 FROM ADSProductAPIs");
        addIfTrue(steps, "DTS", "SELECT COUNT(*) = 1 FROM MaintenanceDevices");
        // TPI counts as run when all seven TPI and ITOM tables are empty.
        addIfTrue(steps, "TPI", "SELECT COUNT(*) = 0 FROM (SELECT ID FROM TPI_RELATIONSHIP_MAPPING UNION ALL SELECT ID FROM TPI_RELATIONSHIP_TYPE"
                + " UNION ALL SELECT ID FROM ITOM_RELATIONSHIP_MODULEMAPPING UNION ALL SELECT ID FROM ITOM_RELATIONSHIPS UNION ALL SELECT ID FROM ITOM_ELEMENT_RESOURCE_MAPPER"
                + " UNION ALL SELECT ID FROM ITOM_ELEMENT_DETAILS UNION ALL SELECT ID FROM ITOM_ELEMENTS) tpi");
        // ROUTING counts as run when ConstraintDefinition is empty and the foreign key on
        // routeflaphistory_1 is gone.
        addIfTrue(steps, "ROUTING", "SELECT (SELECT COUNT(*) FROM ConstraintDefinition) = 0 AND NOT EXISTS (SELECT 1 FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS"
                + " WHERE TABLE_NAME = 'routeflaphistory_1' AND CONSTRAINT_TYPE = 'FOREIGN KEY')");
        addIfTrue(steps, "MOBILE", "SELECT COUNT(*) = 2 FROM MobileAppDetails");
        addIfTrue(steps, "ALERT", "SELECT COUNT(DISTINCT id) = 3 AND MAX(LENGTH(mmessage)) = 8000 FROM alert");
        return steps.toString();
    }

    private static void addIfTrue(StringJoiner steps, String step, String check) throws Exception {
        // rows renders a boolean through String.valueOf, so each check must select exactly one
        // boolean value, which reads "true" when it holds.
        if (rows(check).equals(List.of("true"))) {
            steps.add(step);
        }
    }
}
