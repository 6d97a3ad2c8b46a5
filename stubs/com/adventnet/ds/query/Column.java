/*
 * Stand-in for the persistence layer's query classes of the larger program, which no registry
 * serves: a table's column, or "*" for all of them.
 */
package com.adventnet.ds.query;

public class Column {

    private final String tableName;
    private final String columnName;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    /**
     * The column qualified by its table, as PostgreSQL reads it: SHCDetails.SHCID or SHCDetails.*.
     */
    public String toSQL() {
        return tableName + "." + columnName;
    }
}
