/*
 * Checks how a scheduler run with isRestartRequired set ends. Action failures are stored in the
 * order they were recorded, with the status each was given. The run's SHCDetails row ends with
 * status 4. Before that, an old earlier row is removed, and all rows are first copied to a
 * shcdetails_bkp_ table. The captured log must show no exception from the count helper used for
 * that delete.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.DBAType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class SchedulerEndStatusTest extends DBATestSupport {

    @Test
    void actionFailuresAreStoredInOrderAndARequiredRestartEndsWithStatus4AfterCleanup() throws Exception {
        // The two earlier runs are of an older build and ended 400 and 10 days ago. Only the older
        // one is expected to be removed.
        execute("INSERT INTO SHCDetails (SHCNAME, BUILDNUMBER, ORIGIN, ENDTIME, STATUS) VALUES"
                + " ('old', 128100, 1, now() - interval '400 days', 0), ('recent', 128100, 1, now() - interval '10 days', 0)");
        DBAParams dbaParams = newParams(DBAType.SCHEDULER, 128200, false);
        // This flag makes the run's SHCDetails row end with status 4 rather than 1.
        dbaParams.isRestartRequired = true;
        DBAAuditUtil auditUtil = DBAAuditUtil.getInstance(0, dbaParams);
        dbaParams.tableDiffMap.put("A", new HashMap<>(Map.of(SubTaskType.NULL_COL, "nulls")));

        DBAParams.actionFailureMessage.append("first fix failed");
        auditUtil.auditActionFailure("A", SubTaskType.NULL_COL.getSubTaskTypeID(), 1);
        // The buffer is emptied by each audit, so the next message is stored alone.
        assertEquals("", DBAParams.actionFailureMessage.toString());
        DBAParams.actionFailureMessage.append("restart fix pending");
        // UNIQUE_COL is not in A's diff map, yet this failure is still expected to be stored, with
        // status 2.
        auditUtil.auditActionFailure("A", SubTaskType.UNIQUE_COL.getSubTaskTypeID(), 2);
        List<String> log = captureLog();
        auditUtil.constructAuditObject();

        assertEquals(List.of("1 first fix failed 1", "2 restart fix pending 2"),
                rows("SELECT ANALYSISTYPE, ERRORMESSAGE, STATUS FROM DBAActionFailureAudit ORDER BY AUDITID"));
        // The rows are ordered by SHCID, so the new run's row comes last and the 400-day-old row
        // is gone.
        assertEquals(List.of("recent 0 null", "DBAnalyzerTest 4 Server health check is failed::::100"),
                rows("SELECT SHCNAME, STATUS, REMARKS FROM SHCDetails ORDER BY SHCID"));
        // PostgreSQL folds unquoted table names to lower case, so the backup table is matched in
        // lower case.
        List<String> backupTables = rows("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE 'shcdetails_bkp_%'");
        assertEquals(1, backupTables.size());
        // The backup holds all three rows, including the new run's, so it was taken after that row
        // was inserted and before the old row was deleted.
        assertEquals(List.of("old", "recent", "DBAnalyzerTest"), rows("SELECT SHCNAME FROM " + backupTables.get(0) + " ORDER BY SHCID"));
        // The backup is dropped so that a later run of this query again finds exactly one table.
        execute("DROP TABLE " + backupTables.get(0));
        // The old row's delete runs through the count helper, which must not fail on a statement with no result.
        assertFalse(log.contains("Exception occurred while executing the query "));
    }
}
