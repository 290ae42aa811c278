// Stand-in for the persistence framework that the library keeps its key tables in (see README.md):
// the rows a query gives or an update writes.
package com.adventnet.persistence;

import java.util.Iterator;

public interface DataObject {

	Iterator<Row> getRows(String tableName);

	void addRow(Row row);
}
