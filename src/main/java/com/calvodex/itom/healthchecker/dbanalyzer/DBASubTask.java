/*
 * Gives each analysis type a fixed numeric ID. The IDs, not the ordinals, are what get stored, and
 * getSubTaskType maps a stored ID back to its type.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

/**
 * One analysis of a task. Its type's ID is stored as ANALYSISTYPE in the audit tables.
 */
public class DBASubTask {

    /**
     * One analysis type for each action hook of DBAExternalHooks, in the same order.
     */
    public enum SubTaskType {
        NULL_COL(1),
        UNIQUE_COL(2),
        SIZE_RED(3),
        DATATYPE_COMP(4),
        PK_CONS_MOD(5),
        UK_CONS_MOD(6),
        COLUMN_NULL_ROWS(7),
        DUPLICATE_ROWS(8),
        ORPHANED_ROWS(9),
        NOT_NULL_ADDED_COL(10),
        MISSING_TABLE(11);

        private final int subTaskTypeID;

        SubTaskType(int subTaskTypeID) {
            this.subTaskTypeID = subTaskTypeID;
        }

        public int getSubTaskTypeID() {
            return subTaskTypeID;
        }

        /**
         * Returns null for an unknown ID.
         */
        public static SubTaskType getSubTaskType(int subTaskTypeID) {
            // A linear scan of the eleven constants. For example, 7 gives COLUMN_NULL_ROWS, while
            // 0 or 12 gives null, so callers that read a stored ID must handle null.
            for (SubTaskType subTaskType : values()) {
                if (subTaskType.subTaskTypeID == subTaskTypeID) {
                    return subTaskType;
                }
            }
            return null;
        }
    }
}
