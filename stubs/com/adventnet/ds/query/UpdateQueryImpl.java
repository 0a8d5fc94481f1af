/* Stand-in for the persistence framework (see README): an update of a table's rows. */
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class UpdateQueryImpl implements UpdateQuery {

	private final String tableName;
	private final Map<String, Object> updateColumns = new LinkedHashMap<>();
	private Criteria criteria;

	public UpdateQueryImpl(String tableName) {
		this.tableName = tableName;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public void setUpdateColumn(String columnName, Object value) {
		updateColumns.put(columnName, value);
	}

	public String toSQL(List<Object> params) {
		StringJoiner columns = new StringJoiner(", ");
		updateColumns.forEach((columnName, value) -> {
			columns.add(columnName + " = ?");
			params.add(value);
		});
		return "UPDATE " + tableName + " SET " + columns + (criteria != null ? " WHERE " + criteria.toSQL(params) : "");
	}
}
