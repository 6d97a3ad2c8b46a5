/*
 * Stand-in for the persistence layer's query classes of the larger program, which no registry
 * serves: builds the DELETE that DataAccess.delete runs.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {

    private final Table table;
    private Criteria criteria;

    public DeleteQueryImpl(Table table) {
        this.table = table;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public String toSQL(List<Object> params) {
        return "DELETE FROM " + table.getTableName() + (criteria == null ? "" : " WHERE " + criteria.toSQL(params));
    }

    @Override
    public String toString() {
        return toSQL(new ArrayList<>());
    }
}
