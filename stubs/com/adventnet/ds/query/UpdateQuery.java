/*
 * Stand-in for the persistence layer's query classes of the larger program, which no registry
 * serves: an UPDATE of one table.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface UpdateQuery {

    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);

    /**
     * The SQL with a placeholder for each value, which is added to params in order.
     */
    String toSQL(List<Object> params);
}
