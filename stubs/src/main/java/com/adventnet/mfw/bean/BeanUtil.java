// Stand-in for the application framework's bean registry (see README.md): it serves the one bean
// the library looks up, "PersistenceLite", the in-memory Persistence, for every space.
package com.adventnet.mfw.bean;

import com.adventnet.persistence.Persistence;

public class BeanUtil {

	private static final Persistence PERSISTENCE = new Persistence();

	public static Object lookup(String beanName) throws Exception {
		if (!"PersistenceLite".equals(beanName)) {
			throw new Exception("No bean named " + beanName);
		}
		return PERSISTENCE;
	}

	public static Object lookup(String beanName, String space) throws Exception {
		return lookup(beanName);
	}
}
