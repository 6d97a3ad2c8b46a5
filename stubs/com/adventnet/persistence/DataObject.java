/*
 * Stand-in for the persistence layer of the larger program, which no registry serves: rows of one
 * or more tables, kept in the order they were added.
 */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataObject {

    private final List<Row> rows = new ArrayList<>();

    public void addRow(Row row) {
        rows.add(row);
    }

    /**
     * The rows of the table, its name compared with case ignored.
     */
    public Iterator<Row> getRows(String tableName) {
        return rows.stream().filter(row -> row.getTableName().equalsIgnoreCase(tableName)).iterator();
    }

    /**
     * The first row of the table, or null when it has none.
     */
    public Row getRow(String tableName) {
        Iterator<Row> iterator = getRows(tableName);
        return iterator.hasNext() ? iterator.next() : null;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    List<Row> getAllRows() {
        return rows;
    }

    @Override
    public String toString() {
        return rows.toString();
    }
}
