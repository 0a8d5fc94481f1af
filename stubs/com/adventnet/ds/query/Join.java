/* Stand-in for the persistence framework (see README): a join of two tables on their columns. */
package com.adventnet.ds.query;

public class Join {

	private final StringBuilder sql = new StringBuilder(" LEFT JOIN ");

	/**
	 * Only the type 1, a LEFT JOIN, is known to this stand-in.
	 */
	public Join(String baseTable, String joinedTable, String[] baseColumns, String[] joinedColumns, int type) {
		if(type != 1) {
			throw new UnsupportedOperationException("Join type " + type + " is not supported");
		}
		sql.append(joinedTable).append(" ON ");
		for(int i = 0; i < baseColumns.length; i++) {
			sql.append(i > 0 ? " AND " : "").append(baseTable).append('.').append(baseColumns[i]);
			sql.append(" = ").append(joinedTable).append('.').append(joinedColumns[i]);
		}
	}

	@Override
	public String toString() {
		return sql.toString();
	}
}
