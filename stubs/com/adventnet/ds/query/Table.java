/*
 * Stand-in for the persistence layer's query classes of the larger program, which no registry
 * serves: a table named in a query.
 */
package com.adventnet.ds.query;

public class Table {

    private final String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
