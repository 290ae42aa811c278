// Stand-in for the persistence framework that the library keeps its key tables in (see README.md):
// the database, held in memory for the life of the JVM.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.util.ArrayList;
import java.util.List;

public class Persistence {

	private final List<Row> rows = new ArrayList<>();

	public synchronized DataObject get(SelectQuery query) {
		WritableDataObject result = new WritableDataObject();
		for (Row row : rows) {
			if (row.getTableName().equals(query.getTableName()) && (query.getCriteria() == null || query.getCriteria().matches(row))) {
				result.addRow(row);
			}
		}
		return result;
	}

	/**
	 * Inserts the rows of the data object.
	 */
	public synchronized void update(DataObject dataObject) {
		rows.addAll(((WritableDataObject) dataObject).rows);
	}

	public synchronized void delete(Criteria criteria) {
		rows.removeIf(row -> row.getTableName().equals(criteria.getTableName()) && criteria.matches(row));
	}
}
