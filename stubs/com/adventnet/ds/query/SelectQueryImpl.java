/* Stand-in for the persistence framework (see README): a select over a table and its joins. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SelectQueryImpl {

	private final Table table;
	private final List<Join> joins = new ArrayList<>();
	private final List<Column> selectColumns = new ArrayList<>();
	private Criteria criteria;

	public SelectQueryImpl(Table table) {
		this.table = table;
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	/**
	 * Gives the SQL statement and adds its values to the statement's parameters.
	 */
	public String toSQL(List<Object> params) {
		StringBuilder sql = new StringBuilder("SELECT ");
		sql.append(selectColumns.stream().map(String::valueOf).collect(Collectors.joining(", ")));
		sql.append(" FROM ").append(table.tableName);
		joins.forEach(sql::append);
		if(criteria != null) {
			sql.append(" WHERE ").append(criteria.toSQL(params));
		}
		return sql.toString();
	}
}
