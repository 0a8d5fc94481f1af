/*
 * Stand-in for the persistence framework (see README): runs the queries on an embedded H2
 * database, made from the schema in src/main/resources when it is first opened.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataAccess {

	private static final String URL = "jdbc:h2:mem:azure;INIT=RUNSCRIPT FROM 'classpath:azure-schema.sql'";
	private static Connection connection;

	public static DataObject get(SelectQueryImpl query) throws SQLException {
		List<Object> params = new ArrayList<>();
		return select(query.toSQL(params), params);
	}

	/**
	 * A null criteria gives every row of the table.
	 */
	public static DataObject get(String tableName, Criteria criteria) throws SQLException {
		List<Object> params = new ArrayList<>();
		return select("SELECT * FROM " + tableName + (criteria != null ? " WHERE " + criteria.toSQL(params) : ""), params);
	}

	public static synchronized void update(UpdateQuery query) throws SQLException {
		List<Object> params = new ArrayList<>();
		try(PreparedStatement statement = prepare(query.toSQL(params), params)) {
			statement.executeUpdate();
		}
	}

	public static synchronized void add(DataObject dataObject) throws SQLException {
		for(Row row : dataObject.getAllRows()) {
			Map<String, Object> values = row.getValues();
			String sql = "INSERT INTO " + row.getTableName() + " (" + String.join(", ", values.keySet()) + ") VALUES ("
					+ String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
			try(PreparedStatement statement = prepare(sql, new ArrayList<>(values.values()))) {
				statement.executeUpdate();
			}
		}
	}

	/**
	 * Gives one row for each distinct row of each table in the result; a left-joined table with
	 * no match, all its columns null, gives none.
	 */
	private static synchronized DataObject select(String sql, List<Object> params) throws SQLException {
		DataObject dataObject = new WritableDataObject();
		Set<List<Object>> seen = new HashSet<>();
		try(PreparedStatement statement = prepare(sql, params); ResultSet result = statement.executeQuery()) {
			ResultSetMetaData metaData = result.getMetaData();
			while(result.next()) {
				Map<String, Row> rows = new LinkedHashMap<>();
				for(int i = 1; i <= metaData.getColumnCount(); i++) {
					Object value = result.getObject(i);
					if(value != null) {
						rows.computeIfAbsent(metaData.getTableName(i), Row::new).set(metaData.getColumnLabel(i), value);
					}
				}
				for(Row row : rows.values()) {
					if(seen.add(List.of(row.getTableName(), row.getValues()))) {
						dataObject.addRow(row);
					}
				}
			}
		}
		return dataObject;
	}

	private static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
		if(connection == null) {
			connection = DriverManager.getConnection(URL);
		}
		PreparedStatement statement = connection.prepareStatement(sql);
		for(int i = 0; i < params.size(); i++) {
			statement.setObject(i + 1, params.get(i));
		}
		return statement;
	}
}
