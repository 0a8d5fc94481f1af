/* Stand-in for the persistence framework (see README): rows grouped by their table. */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class WritableDataObject implements DataObject {

	private final List<Row> rows = new ArrayList<>();

	public void addRow(Row row) {
		rows.add(row);
	}

	public Row getRow(String tableName) {
		Iterator itr = getRows(tableName);
		return itr.hasNext() ? (Row) itr.next() : null;
	}

	public Row getFirstRow(String tableName) {
		Row row = getRow(tableName);
		if(row == null) {
			throw new NoSuchElementException("No row in table " + tableName);
		}
		return row;
	}

	public Iterator getRows(String tableName) {
		return rows.stream().filter(row -> row.getTableName().equalsIgnoreCase(tableName)).iterator();
	}

	public List<Row> getAllRows() {
		return rows;
	}
}
