/* Stand-in for the persistence framework (see README): a table that a query reads from. */
package com.adventnet.ds.query;

public class Table {

	final String tableName;

	private Table(String tableName) {
		this.tableName = tableName;
	}

	public static Table getTable(String tableName) {
		return new Table(tableName);
	}
}
