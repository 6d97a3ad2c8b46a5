/*
 * Stand-in for the persistence layer's query classes of the larger program, which no registry
 * serves: a column to sort on, ascending or descending.
 */
package com.adventnet.ds.query;

public class SortColumn {

    private final Column column;
    private final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public String toSQL() {
        return column.toSQL() + (ascending ? " ASC" : " DESC");
    }
}
