/*
 * Stand-in for the persistence layer's query classes of the larger program, which no registry
 * serves: a DELETE from one table.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery {

    void setCriteria(Criteria criteria);

    /**
     * The SQL with a placeholder for each value, which is added to params in order.
     */
    String toSQL(List<Object> params);
}
