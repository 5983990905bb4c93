// Stand-in for the Renterio platform, which loads this bundle and cannot be had here.
package org.renterio.ecm.directory;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.DocumentModelList;

public interface Session extends AutoCloseable {

	DocumentModel createEntry(DocumentModel entry);

	void updateEntry(DocumentModel entry);

	void deleteEntry(String id);

	DocumentModelList query(Map<String, Serializable> filter);

	DocumentModelList query(Map<String, Serializable> filter, Set<String> fulltext,
			Map<String, String> orderBy);

	@Override
	void close();
}
