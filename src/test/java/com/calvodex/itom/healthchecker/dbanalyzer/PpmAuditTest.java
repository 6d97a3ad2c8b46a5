/*
 * Checks the audit that a PPM run writes. The run's rows go under the server health check ID taken
 * from a system property, and no SHCDetails row is added. recordFailure feeds each message through
 * the static, shared DBAParams.actionFailureMessage into auditActionFailure. constructAuditObject
 * then turns the diff map, the scan-failure map and the granular-block lists into rows in
 * DBATableDetails, DBAScanFailureAudit and DBAActionFailureAudit. The expected rows show which
 * status each table and failure ends with.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.DBAType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PpmAuditTest extends DBATestSupport {

    @Test
    void ppmRunAuditsUnderTheGivenSHCIDWithStatusAndGranularBlockRules() throws Exception {
        // Every expected row below carries this ID as its SHCID. The property is set before the
        // audit util is created and before anything is audited.
        System.setProperty("server.health.check.id", "77");
        DBAParams dbaParams = newParams(DBAType.PPM, 128200, true, SubTaskType.NULL_COL);
        DBAAuditUtil auditUtil = DBAAuditUtil.getInstance(0, dbaParams);
        // The Map.of contents are copied into a HashMap so the map can be changed. A Map.of map
        // throws UnsupportedOperationException on any change.
        dbaParams.tableDiffMap.put("T_FAIL", new HashMap<>(Map.of(SubTaskType.NULL_COL, "nulls", SubTaskType.UNIQUE_COL, "dups")));
        dbaParams.tableDiffMap.put("T_SKIPPED", new HashMap<>(Map.of(SubTaskType.SIZE_RED, "Skipped")));
        dbaParams.tableDiffMap.put("T_CLEAN", new HashMap<>(Map.of(SubTaskType.DUPLICATE_ROWS, "2 rows")));
        // T_CLEAN has a scan failure but no action failure, so it is expected with scan status 1
        // and action status 0.
        dbaParams.tableScanFailureMap.put("T_CLEAN", "scan failed");
        // Only SIZE_RED and DATATYPE_COMP are blocked for T_FAIL. Their action-failure rows are
        // expected with ISGRANULARBLOCK 1, and NULL_COL and UNIQUE_COL with 0.
        dbaParams.granularBlockedMap.put("T_FAIL", List.of(SubTaskType.SIZE_RED, SubTaskType.DATATYPE_COMP));

        // A new change subtask keeps status 1; the others drop to 0 unless granular-blocked.
        recordFailure(auditUtil, "T_FAIL", SubTaskType.NULL_COL, "null fix failed", 1);
        // The 2500-character message is expected to be stored cut to 2000 characters. The query
        // compares its LENGTH, not its text.
        recordFailure(auditUtil, "T_FAIL", SubTaskType.UNIQUE_COL, "u".repeat(2500), 1);
        recordFailure(auditUtil, "T_FAIL", SubTaskType.SIZE_RED, "size fix failed", 1);
        recordFailure(auditUtil, "T_FAIL", SubTaskType.DATATYPE_COMP, "restart needed", 2);
        // A diff of only skipped values audits status 2, even with a recorded failure.
        recordFailure(auditUtil, "T_SKIPPED", SubTaskType.SIZE_RED, "skipped fix failed", 1);
        // The call with no table name writes the whole audit in one go.
        auditUtil.constructAuditObject();

        // Worked through: T_FAIL has action failures, so it gets action status 1. T_SKIPPED's only
        // diff is "Skipped", so it gets 2. Neither has a scan failure, so both have scan status 0.
        assertEquals(List.of("77 T_CLEAN 1 0", "77 T_FAIL 0 1", "77 T_SKIPPED 0 2"),
                rows("SELECT SHCID, TABLENAME, SCANSTATUS, ACTIONSTATUS FROM DBATableDetails ORDER BY TABLENAME"));
        // Only T_FAIL's four failures are expected, in call order, with analysis types 1 to 4.
        // T_SKIPPED's recorded failure yields no action-failure row.
        assertEquals(List.of("1 null fix failed 1 0", "2 2000 0 0", "3 size fix failed 1 1", "4 restart needed 2 1"),
                rows("SELECT ANALYSISTYPE, CASE WHEN ANALYSISTYPE = 2 THEN LENGTH(ERRORMESSAGE)::text ELSE ERRORMESSAGE END, STATUS, ISGRANULARBLOCK"
                        + " FROM DBAActionFailureAudit ORDER BY AUDITID"));
        // The remarks come from the diff map, not from tableScanFailureMap. T_CLEAN's row holds "2
        // rows", not "scan failed", and T_SKIPPED's "Skipped" diff yields no row.
        assertEquals(List.of("T_CLEAN 8 2 rows", "T_FAIL 1 nulls", "T_FAIL 2 dups"),
                rows("SELECT TABLENAME, ANALYSISTYPE, REMARKS FROM DBAScanFailureAudit s JOIN DBATableDetails t ON s.TABLEID = t.TABLEID ORDER BY 1, 2"));
        assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM SHCDetails"));
    }

    /**
     * The final assertion requires auditActionFailure to empty the shared buffer. Otherwise the
     * next failure's message would carry this one's text.
     */
    private static void recordFailure(DBAAuditUtil auditUtil, String tableName, SubTaskType subTaskType, String message, int status) {
        DBAParams.actionFailureMessage.append(message);
        auditUtil.auditActionFailure(tableName, subTaskType.getSubTaskTypeID(), status);
        assertEquals("", DBAParams.actionFailureMessage.toString());
    }
}
