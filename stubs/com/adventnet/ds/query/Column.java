/* Stand-in for the persistence framework (see README): a table's column, or all of them with "*". */
package com.adventnet.ds.query;

public class Column {

	private final String tableName;
	private final String columnName;

	private Column(String tableName, String columnName) {
		this.tableName = tableName;
		this.columnName = columnName;
	}

	public static Column getColumn(String tableName, String columnName) {
		return new Column(tableName, columnName);
	}

	@Override
	public String toString() {
		return tableName + "." + columnName;
	}
}
