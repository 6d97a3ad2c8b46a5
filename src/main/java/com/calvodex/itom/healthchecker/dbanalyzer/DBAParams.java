/*
 * Public mutable fields with no accessors, so any code holding the object can read or change the
 * run's state. Only actionFailureMessage is static, so it is shared by every DBAParams in the JVM,
 * and each subtask relies on DBAUtil.initializeActionFailureMessage to empty it.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One analyzer run's state. The analyzer fills it and hands it to DBAAuditUtil; the maps start
 * empty.
 */
public class DBAParams {

    /**
     * The failure text of the subtask being run. Hooks append to it, and DBAAuditUtil reads it
     * into the audit and empties it.
     */
    public static StringBuilder actionFailureMessage = new StringBuilder();

    public DBAAnalyzerConfig analyzerConfig;
    public String analyzerName;
    public int baseBuildNumber;
    public int ppmBuildNumber;
    public Timestamp dbaStartTime;
    public boolean isServerRunning;
    public boolean isPgSQLDB;
    public boolean isRestartAction;
    public boolean isRestartRequired;
    /**
     * The run's JDBC connection, which takeBackup runs its statements on. The caller opens it and
     * closes it; the example does so with try-with-resources.
     */
    public Connection connection;

    /**
     * Table name to the subtasks whose failures block the upgrade on their own.
     */
    public Map<String, List<DBASubTask.SubTaskType>> granularBlockedMap = new HashMap<>();

    /**
     * Table name to the differences found for each subtask; "skipped" marks one not acted on.
     */
    public Map<String, Map<DBASubTask.SubTaskType, Object>> tableDiffMap = new HashMap<>();

    /**
     * Tables whose scan failed, keyed by table name.
     */
    public Map<String, Object> tableScanFailureMap = new HashMap<>();

    /**
     * Table ID to failure audit ID to the subtask and message of a restart action to retry.
     */
    public Map<Long, Map<Long, Map<DBASubTask.SubTaskType, Object>>> tableRestartActionMap = new HashMap<>();

    public Map<String, Long> tableRestartActionNamevsIDMap = new HashMap<>();
}
