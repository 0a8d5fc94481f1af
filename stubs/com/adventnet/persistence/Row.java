/* Stand-in for the persistence framework (see README): one row of a table, its columns by name. */
package com.adventnet.persistence;

import java.util.Map;
import java.util.TreeMap;

public class Row {

	private final String tableName;
	private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public Row(String tableName) {
		this.tableName = tableName;
	}

	public void set(String columnName, Object value) {
		values.put(columnName, value);
	}

	public String getString(String columnName) {
		Object value = values.get(columnName);
		return value == null ? null : value.toString();
	}

	public Long getLong(String columnName) {
		Object value = values.get(columnName);
		return value == null ? null : ((Number) value).longValue();
	}

	public String getTableName() {
		return tableName;
	}

	public Map<String, Object> getValues() {
		return values;
	}
}
