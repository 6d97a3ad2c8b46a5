/*
 * An immutable holder that is built once per run and read through getters. The task map is stored
 * as passed, not copied, so a Map.of from the caller stays unmodifiable.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import java.util.Map;

/**
 * How the analyzer runs: who started it, whether its results are audited, whether granular block
 * is on, and its tasks.
 */
public class DBAAnalyzerConfig {

    private final DBAConstants.DBAType dbaType;
    private final boolean isAudit;
    private final boolean isGranularBlock;
    private final Map<DBATask.TaskType, DBATask> dbaTaskDetails;

    public DBAAnalyzerConfig(DBAConstants.DBAType dbaType, boolean isAudit, boolean isGranularBlock, Map<DBATask.TaskType, DBATask> dbaTaskDetails) {
        this.dbaType = dbaType;
        this.isAudit = isAudit;
        this.isGranularBlock = isGranularBlock;
        this.dbaTaskDetails = dbaTaskDetails;
    }

    public DBAConstants.DBAType getDBAType() {
        return dbaType;
    }

    public boolean isAudit() {
        return isAudit;
    }

    public boolean isGranularBlock() {
        return isGranularBlock;
    }

    /**
     * Returns null for a task type not in the map; a Map.of map throws NullPointerException if the
     * key is null.
     */
    public DBATask getDBATaskDetails(DBATask.TaskType taskType) {
        return dbaTaskDetails.get(taskType);
    }
}
