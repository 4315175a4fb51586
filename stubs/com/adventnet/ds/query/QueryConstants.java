/*
 * Stand-in for the maker's query API (com.adventnet.ds.query.QueryConstants): the comparator
 * codes of a Criteria.
 */
package com.adventnet.ds.query;

public interface QueryConstants
{
	int EQUAL = 0;
	int NOT_EQUAL = 1;
	/** LIKE with '*' as the wildcard. */
	int LIKE = 2;
	int NOT_LIKE = 3;
	int GREATER_EQUAL = 4;
	int GREATER_THAN = 5;
	int LESS_EQUAL = 6;
	int LESS_THAN = 7;
	int IN = 8;
	int NOT_IN = 9;
	int STARTS_WITH = 10;
	int CONTAINS = 12;
	/** Value is an array of two bounds. */
	int BETWEEN = 14;
	int ENDS_WITH = 21;
}
