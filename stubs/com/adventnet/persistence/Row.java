/*
 * Stand-in for the persistence layer of the larger program, which no registry serves: one row of
 * a table, its values kept by column name with case ignored, in the order they were set.
 */
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Row {

    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void set(String columnName, Object value) {
        values.put(columnName.toUpperCase(Locale.ROOT), value);
    }

    public Object get(String columnName) {
        return values.get(columnName.toUpperCase(Locale.ROOT));
    }

    Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
