/*
 * Stand-in for the persistence layer's query classes of the larger program, which no registry
 * serves: builds the SELECT that DataAccess.get runs.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public String getTableName() {
        return table.getTableName();
    }

    @Override
    public String toSQL(List<Object> params) {
        StringJoiner columns = new StringJoiner(", ");
        selectColumns.forEach(column -> columns.add(column.toSQL()));
        StringBuilder sql = new StringBuilder("SELECT ").append(columns)
                .append(" FROM ").append(table.getTableName());
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        if (!sortColumns.isEmpty()) {
            StringJoiner sorts = new StringJoiner(", ", " ORDER BY ", "");
            sortColumns.forEach(sortColumn -> sorts.add(sortColumn.toSQL()));
            sql.append(sorts);
        }
        return sql.toString();
    }
}
