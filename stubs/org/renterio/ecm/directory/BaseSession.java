// Stand-in for the Renterio platform, which loads this bundle and cannot be had here.
// A directory held in memory: entries are kept by the directory's id field.
package org.renterio.ecm.directory;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.DocumentModelList;

public class BaseSession implements Session {

	protected final String schema;

	protected final String idField;

	protected final Map<String, DocumentModel> entries = new LinkedHashMap<>();

	public BaseSession(String schema, String idField) {
		this.schema = schema;
		this.idField = idField;
	}

	public static DocumentModel createEntryModel(String sessionId, String schema, String id,
			Map<String, Object> values) {
		DocumentModel entry = new DocumentModel(id);
		if (values != null) {
			values.forEach((field, value) -> entry.setProperty(schema, field, value));
		}
		return entry;
	}

	protected DocumentModel copy(DocumentModel entry) {
		return createEntryModel(null, schema, (String) entry.getProperty(schema, idField),
				entry.getProperties(schema));
	}

	@Override
	public synchronized DocumentModel createEntry(DocumentModel entry) {
		DocumentModel stored = copy(entry);
		entries.put(stored.getId(), stored);
		return copy(stored);
	}

	@Override
	public synchronized void updateEntry(DocumentModel entry) {
		entries.replace(entry.getId(), copy(entry));
	}

	@Override
	public synchronized void deleteEntry(String id) {
		entries.remove(id);
	}

	@Override
	public DocumentModelList query(Map<String, Serializable> filter) {
		return query(filter, Collections.emptySet(), Collections.emptyMap());
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized DocumentModelList query(Map<String, Serializable> filter,
			Set<String> fulltext, Map<String, String> orderBy) {
		DocumentModelList result = new DocumentModelList();
		for (DocumentModel entry : entries.values()) {
			if (filter.entrySet().stream().allMatch(
					f -> Objects.equals(f.getValue(), entry.getProperty(schema, f.getKey())))) {
				result.add(copy(entry));
			}
		}
		Comparator<DocumentModel> sort = (a, b) -> 0;
		for (Map.Entry<String, String> order : orderBy.entrySet()) {
			Comparator<DocumentModel> byField = Comparator.comparing(
					entry -> (Comparable) entry.getProperty(schema, order.getKey()),
					Comparator.nullsFirst(Comparator.naturalOrder()));
			sort = sort.thenComparing("desc".equalsIgnoreCase(order.getValue()) ? byField.reversed() : byField);
		}
		result.sort(sort);
		return result;
	}

	@Override
	public void close() {
	}
}
