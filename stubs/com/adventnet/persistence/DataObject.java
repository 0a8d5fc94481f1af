/* Stand-in for the persistence framework (see README): rows grouped by their table. */
package com.adventnet.persistence;

import java.util.Iterator;
import java.util.List;

public interface DataObject {

	void addRow(Row row);

	/**
	 * Gives the table's first row, or null when it has none.
	 */
	Row getRow(String tableName);

	/**
	 * Gives the table's first row, and throws when it has none.
	 */
	Row getFirstRow(String tableName);

	Iterator getRows(String tableName);

	/**
	 * Gives the rows of every table, in the order they were added.
	 */
	List<Row> getAllRows();
}
