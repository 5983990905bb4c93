// Stand-in for the Renterio platform, which loads this bundle and cannot be had here.
package org.renterio.ecm.directory.api;

import java.util.HashMap;
import java.util.Map;

import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.directory.BaseSession;
import org.renterio.ecm.directory.Session;

public class DirectoryService {

	protected final Map<String, BaseSession> directories = new HashMap<>();

	/** Called by the stand-in Framework for each directory that a bundle contributes. */
	public synchronized void registerDirectory(String name, String schema, String idField) {
		directories.put(name, new BaseSession(schema, idField));
	}

	public synchronized Session open(String name) {
		Session session = directories.get(name);
		if (session == null) {
			throw new RenterioException("No directory: " + name);
		}
		return session;
	}
}
