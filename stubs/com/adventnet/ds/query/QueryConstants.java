/*
 * Stand-in for the persistence layer's query classes of the larger program, which no registry
 * serves: the comparators that a Criteria takes.
 */
package com.adventnet.ds.query;

public interface QueryConstants {

    int EQUAL = 0;

    int IN = 1;
}
