// Stand-in for the persistence framework's query API that the library runs on (see README.md).
// Every column of a matching row is read: the callers select "*".
package com.adventnet.ds.query;

public class SelectQueryImpl implements SelectQuery {

	private final Table table;
	private Criteria criteria;

	public SelectQueryImpl(Table table) {
		this.table = table;
	}

	@Override
	public void addSelectColumn(Column column) {
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public String getTableName() {
		return table.getTableName();
	}

	@Override
	public Criteria getCriteria() {
		return criteria;
	}
}
