/*
 * Runs a scheduler audit table by table with getInstance(2, ...). No rows exist after table A, and
 * after table B the run is stored. The queries used to resume an interrupted run then return the
 * completed tables, start time and analyzer name. The final call without a table ends the run. It
 * sets SHCDetails status, remarks and end time, and a SHCREGIONALSTATUS row for the run is
 * expected, with a central server started on a free local port and its URL given as a system
 * property.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.DBAType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import com.calvodex.itom.healthchecker.central.CentralServer;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SchedulerAuditTest extends DBATestSupport {

    @Test
    void schedulerRunFlushesEveryNTablesCanBeResumedAndReportsToTheCentral() throws Exception {
        int port;
        // Port 0 lets the system pick a free port. The socket is closed so CentralServer can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CentralServer.main(new String[]{String.valueOf(port)});
        System.setProperty("server.health.check.central.url", "http://127.0.0.1:" + port + "/");
        DBAParams dbaParams = newParams(DBAType.SCHEDULER, 128200, false);
        // With 2 here, nothing is stored after A and rows exist after B, so tables are flushed in
        // pairs.
        DBAAuditUtil auditUtil = DBAAuditUtil.getInstance(2, dbaParams);
        for (String tableName : List.of("A", "B", "C")) {
            dbaParams.tableDiffMap.put(tableName, new HashMap<>(Map.of(SubTaskType.NULL_COL, "nulls")));
        }
        DBAParams.actionFailureMessage.append("null fix failed");
        auditUtil.auditActionFailure("A", SubTaskType.NULL_COL.getSubTaskTypeID(), 1);

        auditUtil.constructAuditObject("A");
        assertEquals(List.of(), rows("SELECT TABLENAME FROM DBATableDetails"));
        auditUtil.constructAuditObject("B");

        // Interrupted here, the run would be resumed from what the first flush stored.
        long shcID = auditUtil.getLastSchedulerID(true);
        assertEquals(List.of("A", "B"), auditUtil.getCompletedTablesFromPrevScheduler().stream().sorted().toList());
        // The stored start time is expected to equal the one held in the params.
        assertEquals(dbaParams.dbaStartTime, auditUtil.getLastSchedulerStartTime(shcID));
        // This is the name stored for the run, the same SHCNAME seen in SchedulerEndStatusTest.
        assertEquals("DBAnalyzerTest", auditUtil.getLastScheduleAnalyzerName(shcID));

        auditUtil.constructAuditObject("C");
        // The call with no table name ends the run.
        auditUtil.constructAuditObject();

        assertEquals(List.of(shcID + " 1 Server health check is failed::::100 true"),
                rows("SELECT SHCID, STATUS, REMARKS, ENDTIME IS NOT NULL FROM SHCDetails"));
        // Only A had an action failure, so only A has action status 1.
        assertEquals(List.of("A 1", "B 0", "C 0"), rows("SELECT TABLENAME, ACTIONSTATUS FROM DBATableDetails WHERE SHCID = ? ORDER BY 1", shcID));
        assertEquals(List.of(shcID + " 1 0"), rows("SELECT SHCID, STATUS, DBTYPE FROM SHCREGIONALSTATUS"));
        assertEquals(-1, auditUtil.getLastSchedulerID(true));
        // After the run ends, the false variant still finds it as the last scheduler run.
        assertEquals(shcID, auditUtil.getLastSchedulerID(false));
    }
}
