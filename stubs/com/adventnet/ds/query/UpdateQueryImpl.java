/*
 * Stand-in for the persistence layer's query classes of the larger program, which no registry
 * serves: builds the UPDATE that DataAccess.update runs.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class UpdateQueryImpl implements UpdateQuery {

    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public String toSQL(List<Object> params) {
        StringJoiner sets = new StringJoiner(", ", "UPDATE " + tableName + " SET ", "");
        for (Map.Entry<String, Object> entry : updateColumns.entrySet()) {
            sets.add(entry.getKey() + " = ?");
            params.add(entry.getValue());
        }
        return sets + (criteria == null ? "" : " WHERE " + criteria.toSQL(params));
    }

    @Override
    public String toString() {
        return toSQL(new ArrayList<>());
    }
}
