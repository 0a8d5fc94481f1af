/* Stand-in for the persistence framework (see README): an update of a table's rows. */
package com.adventnet.ds.query;

import java.util.List;

public interface UpdateQuery {

	void setCriteria(Criteria criteria);

	void setUpdateColumn(String columnName, Object value);

	/**
	 * Gives the SQL statement and adds its values to the statement's parameters.
	 */
	String toSQL(List<Object> params);
}
