/*
 * Stand-in for the persistence layer's query classes of the larger program, which no registry
 * serves: a SELECT over one table.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addSelectColumn(Column column);

    void addSortColumn(SortColumn sortColumn);

    void setCriteria(Criteria criteria);

    /**
     * The table whose rows the query returns.
     */
    String getTableName();

    /**
     * The SQL with a placeholder for each value, which is added to params in order.
     */
    String toSQL(List<Object> params);
}
