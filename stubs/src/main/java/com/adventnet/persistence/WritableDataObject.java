// Stand-in for the persistence framework that the library keeps its key tables in (see README.md).
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WritableDataObject implements DataObject {

	final List<Row> rows = new ArrayList<>();

	@Override
	public Iterator<Row> getRows(String tableName) {
		List<Row> tableRows = new ArrayList<>();
		for (Row row : rows) {
			if (row.getTableName().equals(tableName)) {
				tableRows.add(row);
			}
		}
		return tableRows.iterator();
	}

	@Override
	public void addRow(Row row) {
		rows.add(row);
	}
}
