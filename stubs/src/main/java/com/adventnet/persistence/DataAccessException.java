// Stand-in for the persistence framework that the library keeps its key tables in (see README.md):
// the failure of a database access. The in-memory Persistence never fails.
package com.adventnet.persistence;

public class DataAccessException extends Exception {

	private static final long serialVersionUID = 1L;
}
