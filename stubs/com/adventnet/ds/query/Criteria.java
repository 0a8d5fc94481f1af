/* Stand-in for the persistence framework (see README): a condition on one column. */
package com.adventnet.ds.query;

import java.util.List;

public class Criteria {

	private final Column column;
	private final Object value;

	/**
	 * Only the comparator 0, equality, is known to this stand-in.
	 */
	public Criteria(Column column, Object value, int comparator) {
		if(comparator != 0) {
			throw new UnsupportedOperationException("Comparator " + comparator + " is not supported");
		}
		this.column = column;
		this.value = value;
	}

	/**
	 * Gives the SQL condition and adds its value to the statement's parameters.
	 */
	public String toSQL(List<Object> params) {
		params.add(value);
		return column + " = ?";
	}
}
