/*
 * Wraps the map from subtask type to subtask that DBAAnalyzerConfig stores for each task type.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import java.util.Map;

/**
 * A task of the analyzer and its subtasks.
 */
public class DBATask {

    public enum TaskType {
        DD_NEW_CHANGE_ANALYSIS
    }

    private final Map<DBASubTask.SubTaskType, DBASubTask> subTasks;

    public DBATask(Map<DBASubTask.SubTaskType, DBASubTask> subTasks) {
        this.subTasks = subTasks;
    }

    /**
     * Returns the map as passed in, not a copy.
     */
    public Map<DBASubTask.SubTaskType, DBASubTask> getSubTasks() {
        return subTasks;
    }
}
