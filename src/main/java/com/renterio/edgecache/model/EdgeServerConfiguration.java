/*
 * Holds one process-wide map of edge server settings, created lazily under the class lock, with a
 * creation timestamp in milliseconds, token_reusability of 1 and token_expire of 3600, all stored
 * as strings.
 */
package com.renterio.edgecache.model;

import java.util.Date;
import java.util.HashMap;

public class EdgeServerConfiguration extends HashMap<String, String> {

	private static EdgeServerConfiguration singleton = null;
	private EdgeServerConfiguration(){
		this.put("timestamp", String.valueOf(new Date().getTime()));
		this.put("token_reusability", "1");
		this.put("token_expire", "3600");
	}

	public static synchronized EdgeServerConfiguration getSingleton() {
		if (singleton == null) {
			singleton = new EdgeServerConfiguration();
		}

		return singleton;
	}

}
