/*
 * Runs one analyzer pass end to end from the command line. The arguments choose the run type, the
 * base build and the tables, and a DBAParams is filled the way the analyzer fills it. One
 * connection is shared by the params, the hooks and the audit util. Everything runs inside a
 * single try-with-resources block, so that connection is closed only after the stored run has been
 * printed.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.DBAType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import com.calvodex.itom.healthchecker.standalone.SHCConstants;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the analyzer's part for one run: fills a DBAParams, runs the pre-analyzer cleanup and the
 * null column hook on each table, records an action failure for the first table and audits the
 * run. A SCHEDULER run then prints what was stored. Run it with -Dserver.home set and the
 * arguments SCHEDULER|PPM, the base build number and one or more table names.
 */
public class DBAAnalyzerExample {

    public static void main(String[] args) throws Exception {
        DBAType dbaType;
        int baseBuildNumber;
        try {
            // valueOf rejects any text other than SCHEDULER or PPM, parseInt rejects a non-number,
            // and a missing args[0] or args[1] throws an index error. All of these are
            // RuntimeExceptions, caught below and turned into the usage line.
            dbaType = DBAType.valueOf(args[0]);
            baseBuildNumber = Integer.parseInt(args[1]);
            // The table check comes after the parsing, so with exactly two valid arguments the
            // usage line ends with "(no table)".
            if (args.length < 3) {
                throw new IllegalArgumentException("no table");
            }
        } catch (RuntimeException e) {
            System.out.println("Usage: DBAAnalyzerExample SCHEDULER|PPM <baseBuildNumber> <table>... (" + e.getMessage() + ")");
            return;
        }
        // subList is a view of the argument array; tables.get(0) below relies on the check above,
        // which guarantees at least one name.
        List<String> tables = Arrays.asList(args).subList(2, args.length);

        DBAParams dbaParams = new DBAParams();
        // Only the NULL_COL subtask is configured, to match the null column hook called for each
        // table.
        DBATask newChangeTask = new DBATask(Map.of(SubTaskType.NULL_COL, new DBASubTask()));
        // The run is audited (isAudit true) and granular block is off.
        dbaParams.analyzerConfig = new DBAAnalyzerConfig(dbaType, true, false, Map.of(DBATask.TaskType.DD_NEW_CHANGE_ANALYSIS, newChangeTask));
        dbaParams.analyzerName = "DBAAnalyzerExample";
        dbaParams.baseBuildNumber = baseBuildNumber;
        // No separate PPM build is given, so the PPM build number is the base build.
        dbaParams.ppmBuildNumber = baseBuildNumber;
        dbaParams.dbaStartTime = new Timestamp(System.currentTimeMillis());
        dbaParams.isPgSQLDB = true;

        try (Connection con = ITOMDBParamUtil.getInstanceWithConfigurationParser().getConnection()) {
            dbaParams.connection = con;
            // The scheduler audits each table as soon as it is done with it.
            DBAAuditUtil auditUtil = DBAAuditUtil.getInstance(dbaType == DBAType.SCHEDULER ? 1 : 0, dbaParams);
            DBAExternalHooks hooks = new DBAExternalHooks();
            // Runs the pre-analyzer cleanup for a PostgreSQL database (the third argument true)
            // without the FWA milestone check (the last argument, which the tests set to true to
            // run it).
            hooks.preAnalyzerUtil(con, baseBuildNumber, true, dbaType, false);

            for (String table : tables) {
                // A HashMap copy is used because Map.of alone would throw
                // UnsupportedOperationException on any later put for the table.
                dbaParams.tableDiffMap.put(table, new HashMap<>(Map.of(SubTaskType.NULL_COL, "null values found")));
                // No column names are passed, and any failure the hook reports is appended to the
                // shared static message.
                hooks.doNullColActionExternally(con, table, List.of(), DBAParams.actionFailureMessage);
            }
            // Writes a failure for the first table into the shared message by hand, so that
            // auditActionFailure has text to record.
            DBAParams.actionFailureMessage.append("Null column action failed for ").append(tables.get(0));
            auditUtil.auditActionFailure(tables.get(0), SubTaskType.NULL_COL.getSubTaskTypeID(), 1);

            if (dbaType == DBAType.SCHEDULER) {
                // Audits each table one at a time, as the scheduler does, before the run-level
                // audit below.
                tables.forEach(auditUtil::constructAuditObject);
                // What a scheduler resuming at this point would read back.
                System.out.println("Tables audited before the end: " + auditUtil.getCompletedTablesFromPrevScheduler());
            }
            // The run-level audit comes after all table audits and the failure record.
            auditUtil.constructAuditObject();

            if (dbaType == DBAType.SCHEDULER) {
                // The SHCID returned here is used to read back the name and the start time that
                // are printed.
                long shcID = auditUtil.getLastSchedulerID(false);
                System.out.println("Stored run: SHCID " + shcID + ", analyzer " + auditUtil.getLastScheduleAnalyzerName(shcID)
                        + ", started " + auditUtil.getLastSchedulerStartTime(shcID));
            } else {
                // Builds below SHCConstants.SHC_AUDIT_BUILD_NUMBER report the Patch folder.
                // SERVER_HOME already ends with a separator, so the two join directly.
                System.out.println("PPM run audited" + (baseBuildNumber < SHCConstants.SHC_AUDIT_BUILD_NUMBER ? " into " + DBAConstants.SERVER_HOME + "Patch" : ""));
            }
        }
    }
}
