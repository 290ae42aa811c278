// Stand-in for the persistence framework's query API that the library runs on (see README.md):
// a select on one table.
package com.adventnet.ds.query;

public interface SelectQuery {

	void addSelectColumn(Column column);

	void setCriteria(Criteria criteria);

	String getTableName();

	Criteria getCriteria();
}
