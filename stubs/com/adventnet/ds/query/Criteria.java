/*
 * Stand-in for the persistence layer's query classes of the larger program, which no registry
 * serves: a WHERE condition, a column compared with a value, or two conditions joined by AND.
 */
package com.adventnet.ds.query;

import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

public class Criteria {

    private Column column;
    private Object value;
    private int comparator;
    private Criteria left;
    private Criteria right;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    private Criteria(Criteria left, Criteria right) {
        this.left = left;
        this.right = right;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria(this, criteria);
    }

    /**
     * Returns the condition with a placeholder for each value, and adds the values to params in
     * order. An IN takes an array of values; over no values it matches nothing.
     */
    public String toSQL(List<Object> params) {
        if (left != null) {
            return "(" + left.toSQL(params) + " AND " + right.toSQL(params) + ")";
        }
        if (comparator == QueryConstants.IN) {
            List<Object> values = Arrays.asList((Object[]) value);
            if (values.isEmpty()) {
                return "1 = 0";
            }
            StringJoiner placeholders = new StringJoiner(", ", column.toSQL() + " IN (", ")");
            for (Object inValue : values) {
                placeholders.add("?");
                params.add(inValue);
            }
            return placeholders.toString();
        }
        params.add(value);
        return column.toSQL() + " = ?";
    }
}
