/*
 * Covers a scheduler run started as a restart action. fetchRestartAction loads the pending restart
 * failures of the last stored run into three maps on DBAParams. updateRestartDBAActionFailureAudit
 * then deletes a table's audit entry on success or rewrites it on failure. constructAuditObject
 * afterwards adds no run rows. The params and audit util are created once and shared by every
 * test, so each test starts by truncating the tables and clearing the maps that fetchRestartAction
 * fills. The file also checks how getLastSchedulerID picks the newest scheduler run of this build.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.DBAType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A scheduler run started as a restart action, over the audit of earlier runs.
 */
class RestartActionTest extends DBATestSupport {

    private static DBAParams dbaParams;
    private static DBAAuditUtil auditUtil;

    @BeforeAll
    static void startRestartAction() {
        dbaParams = newParams(DBAType.SCHEDULER, 128200, false);
        dbaParams.isRestartAction = true;
        auditUtil = DBAAuditUtil.getInstance(0, dbaParams);
    }

    @BeforeEach
    void storeEarlierRuns() throws Exception {
        // The shared audit util would otherwise see rows left by an earlier test.
        execute("TRUNCATE SHCDetails, DBATableDetails, DBAScanFailureAudit, DBAActionFailureAudit");
        // fetchRestartAction adds to these maps, so entries from a previous test would remain
        // without the clear.
        dbaParams.tableRestartActionMap.clear();
        dbaParams.tableRestartActionNamevsIDMap.clear();
        dbaParams.tableDiffMap.clear();
        // OLD_T belongs to run 4, and T1 and T2 belong to the later run 5.
        execute("INSERT INTO DBATableDetails (TABLEID, SHCID, TABLENAME) VALUES (1, 4, 'OLD_T'), (2, 5, 'T1'), (3, 5, 'T2')");
        // Status 2 marks the entries waiting for a restart. Entry 13 has status 1 and entry 10
        // belongs to the older run.
        execute("INSERT INTO DBAActionFailureAudit (AUDITID, TABLEID, ANALYSISTYPE, ERRORMESSAGE, STATUS) VALUES"
                + " (10, 1, 1, 'old run', 2), (11, 2, 1, 'null fix', 2), (12, 2, 3, 'size fix', 2), (13, 3, 1, 'failed', 1)");
    }

    @Test
    void fetchRestartActionLoadsTheLastRunsPendingRestarts() {
        auditUtil.fetchRestartAction();

        // Worked through: only run 5 counts, and in it only table 2's status-2 entries 11 and 12.
        // They are keyed by table ID, then audit ID, then subtask. Analysis types 1 and 3 map to
        // NULL_COL and SIZE_RED.
        assertEquals(Map.of(2L, Map.of(11L, Map.of(SubTaskType.NULL_COL, "null fix"), 12L, Map.of(SubTaskType.SIZE_RED, "size fix"))),
                dbaParams.tableRestartActionMap);
        // Only tables with a pending restart are known by name.
        assertEquals(Map.of("T1", 2L), dbaParams.tableRestartActionNamevsIDMap);
        // Both of T1's pending subtasks, with their messages, are put into the diff map.
        assertEquals(Map.of("T1", Map.of(SubTaskType.NULL_COL, "null fix", SubTaskType.SIZE_RED, "size fix")), dbaParams.tableDiffMap);
        // T2 has no pending restart but is still found, so the lookup does not rely only on the
        // restart maps. An unknown ID gives an empty string, not null.
        assertEquals("T2", auditUtil.getTableNamevsTableID(3));
        assertEquals("", auditUtil.getTableNamevsTableID(99));
    }

    @Test
    void restartResultsDeleteOrFailTheEntriesAndTheRunAuditsNothing() throws Exception {
        auditUtil.fetchRestartAction();
        // This message is expected to become the new text of the SIZE_RED entry that fails again.
        DBAParams.actionFailureMessage.append("size fix failed again");

        // Success is expected to delete entry 11.
        auditUtil.updateRestartDBAActionFailureAudit(true, "T1", SubTaskType.NULL_COL);
        // Failure is expected to keep entry 12 and store the buffered message with status 1.
        auditUtil.updateRestartDBAActionFailureAudit(false, "T1", SubTaskType.SIZE_RED);
        // T2 had no pending restart, so it is not known by name and nothing changes.
        auditUtil.updateRestartDBAActionFailureAudit(true, "T2", SubTaskType.NULL_COL);
        // The buffer is static, so its text is cleared here rather than carried into
        // constructAuditObject or later tests.
        DBAParams.actionFailureMessage.setLength(0);
        auditUtil.constructAuditObject();

        assertEquals(List.of("10 old run 2", "12 size fix failed again 1", "13 failed 1"),
                rows("SELECT AUDITID, ERRORMESSAGE, STATUS FROM DBAActionFailureAudit ORDER BY AUDITID"));
        // Only the three inserted DBATableDetails rows remain and no SHCDetails row is added, so
        // the restart-action run audits nothing.
        assertEquals(List.of("3 0"), rows("SELECT (SELECT COUNT(*) FROM DBATableDetails), (SELECT COUNT(*) FROM SHCDetails)"));
    }

    @Test
    void lastSchedulerIDIsTheNewestSchedulerRunOfThisBuild() throws Exception {
        // Run 1 is a scheduler run (origin 1) with status 2. Run 2 has origin 2 and is not taken
        // as a scheduler run, so both calls give 1.
        execute("INSERT INTO SHCDetails (SHCID, BUILDNUMBER, ORIGIN, STATUS) VALUES (1, 128200, 1, 2), (2, 128200, 2, 0)");
        assertEquals(List.of(1L, 1L), List.of(auditUtil.getLastSchedulerID(true), auditUtil.getLastSchedulerID(false)));

        // The newer scheduler run 3 has status 0. The true variant now gives -1, while the false
        // variant gives 3.
        execute("INSERT INTO SHCDetails (SHCID, BUILDNUMBER, ORIGIN, STATUS) VALUES (3, 128200, 1, 0)");
        assertEquals(List.of(-1L, 3L), List.of(auditUtil.getLastSchedulerID(true), auditUtil.getLastSchedulerID(false)));
        // No run with status 2 is the newest, so no completed tables are returned.
        assertEquals(List.of(), auditUtil.getCompletedTablesFromPrevScheduler());

        // The newest scheduler run now belongs to build 128100. Both calls give -1, even though
        // run 3 is of this build.
        execute("INSERT INTO SHCDetails (SHCID, BUILDNUMBER, ORIGIN, STATUS) VALUES (4, 128100, 1, 2)");
        assertEquals(List.of(-1L, -1L), List.of(auditUtil.getLastSchedulerID(true), auditUtil.getLastSchedulerID(false)));
    }
}
