// Stand-in for the persistence framework's query API that the library runs on (see README.md):
// conditions joined with AND. It knows only the comparator its callers use, 0 (equal); with
// caseSensitive false, strings are compared ignoring case.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

public class Criteria {

	private final Column column;
	private final Object value;
	private final boolean caseSensitive;
	private final Criteria previous;

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		this(column, value, comparator, caseSensitive, null);
	}

	private Criteria(Column column, Object value, int comparator, boolean caseSensitive, Criteria previous) {
		if (comparator != 0) {
			throw new IllegalArgumentException("only comparator 0 (equal) is known here: " + comparator);
		}
		this.column = column;
		this.value = value;
		this.caseSensitive = caseSensitive;
		this.previous = previous;
	}

	public Criteria and(Column column, Object value, int comparator, boolean caseSensitive) {
		return new Criteria(column, value, comparator, caseSensitive, this);
	}

	public String getTableName() {
		return column.getTableName();
	}

	public boolean matches(Row row) {
		Object rowValue = row.get(column.getColumnName());
		boolean equal = !caseSensitive && rowValue instanceof String && value instanceof String
				? ((String) rowValue).equalsIgnoreCase((String) value)
				: value == null ? rowValue == null : value.equals(rowValue);
		return equal && (previous == null || previous.matches(row));
	}
}
