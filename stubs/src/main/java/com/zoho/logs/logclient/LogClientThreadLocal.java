// Stand-in for the log client that attaches custom fields to the log records of a thread (see
// README.md); it keeps the fields on a ThreadLocal and ships nothing.
package com.zoho.logs.logclient;

import java.util.Map;

public class LogClientThreadLocal {

	private static final ThreadLocal<Map<String, Object>> CUSTOM_FIELDS = new ThreadLocal<>();

	public static void setCustomFields(Map<String, Object> customFields) {
		CUSTOM_FIELDS.set(customFields);
	}

	public static void clearCustomFields() {
		CUSTOM_FIELDS.remove();
	}
}
