// Stand-in for the configuration client the library reads its settings with (see README.md): the
// values of configuration.properties on the class path, a system property of the same name
// overriding each.
package com.zoho.conf;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class Configuration {

	private static final Properties PROPERTIES = new Properties();

	static {
		try (InputStream in = Configuration.class.getClassLoader().getResourceAsStream("configuration.properties")) {
			if (in != null) {
				PROPERTIES.load(in);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String getString(String key) {
		return System.getProperty(key, PROPERTIES.getProperty(key));
	}
}
