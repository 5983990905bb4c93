// Stand-in for the Renterio platform, which loads this bundle and cannot be had here.
package org.renterio.ecm.core.api;

import java.util.HashMap;
import java.util.Map;

public class DocumentModel {

	protected final String id;

	protected final Map<String, Object> values = new HashMap<>();

	public DocumentModel(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/** Integer values are held as Long, as for the platform's integer fields. */
	public void setProperty(String schema, String field, Object value) {
		values.put(schema + ":" + field,
				value instanceof Integer ? Long.valueOf((Integer) value) : value);
	}

	public Object getProperty(String schema, String field) {
		return getPropertyValue(schema + ":" + field);
	}

	public Object getPropertyValue(String xpath) {
		return values.get(xpath);
	}

	public Map<String, Object> getProperties(String schema) {
		Map<String, Object> properties = new HashMap<>();
		values.forEach((key, value) -> {
			if (key.startsWith(schema + ":")) {
				properties.put(key.substring(schema.length() + 1), value);
			}
		});
		return properties;
	}
}
