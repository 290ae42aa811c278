// Stand-in for the persistence framework that the library keeps its key tables in (see README.md):
// one row of a table. A byte[] column is read back as a ByteArrayInputStream, as a database driver
// gives a BLOB.
package com.adventnet.persistence;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class Row {

	private final String tableName;
	private final Map<String, Object> values = new HashMap<>();

	public Row(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public void set(String columnName, Object value) {
		values.put(columnName, value);
	}

	public Object get(String columnName) {
		Object value = values.get(columnName);
		return value instanceof byte[] ? new ByteArrayInputStream((byte[]) value) : value;
	}
}
