/*
 * Wraps a directory entry of the edgecachetoken schema that describes one edge cache server, and
 * reads and writes each attribute as a schema property on the held DocumentModel. A new server
 * gets a random UUID token and equal creation and last-ping times. Setters and ping only change
 * the in-memory entry, so save must be called with a directory session to persist them. Liveness
 * comes from the last ping plus the TTL in seconds.
 */
package com.renterio.edgecache.service;

import java.util.Calendar;
import java.util.UUID;

import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.directory.BaseSession;
import org.renterio.ecm.directory.Session;
import org.renterio.runtime.api.Framework;

public class EdgeCacheServer {

	public static final String DIRECTORY_SCHEMA = "edgecachetoken";
	public static final String TOKEN_FIELD = "token";
	public static final String DEVICE_ID_FIELD = "deviceId";
	public static final String IPRANGE_FIELD = "ipRanges";
	public static final String URL_FIELD = "url";
	public static final String CREATION_DATE_FIELD = "creationDate";
	/**
	 * The last ping time is kept in the schema's lastTTL property.
	 */
	public static final String LAST_PING_FIELD = "lastTTL";
	private static final String TTL_FIELD = "ttl";
	
	protected final DocumentModel doc;

	/**
	 * With a null session the entry is only built in memory and not created in any directory;
	 * otherwise the entry returned by the session is held.
	 */
	public EdgeCacheServer(String deviceId, String url, String ipRanges,
			Integer ttl, Session session) {
		UUID uuid = UUID.randomUUID();
		DocumentModel entry = BaseSession.createEntryModel(null,
				DIRECTORY_SCHEMA, null, null);
		entry.setProperty(DIRECTORY_SCHEMA, TOKEN_FIELD, uuid.toString());
		entry.setProperty(DIRECTORY_SCHEMA, DEVICE_ID_FIELD, deviceId);
		entry.setProperty(DIRECTORY_SCHEMA, URL_FIELD, url);
		entry.setProperty(DIRECTORY_SCHEMA, IPRANGE_FIELD, ipRanges);
		Calendar creationDate = Calendar.getInstance();
		creationDate.setTimeInMillis(System.currentTimeMillis());
		entry.setProperty(DIRECTORY_SCHEMA, CREATION_DATE_FIELD, creationDate);
		entry.setProperty(DIRECTORY_SCHEMA, LAST_PING_FIELD, creationDate);
		entry.setProperty(DIRECTORY_SCHEMA, TTL_FIELD, ttl);
		if (session != null) {
			this.doc = session.createEntry(entry);
		} else {
			this.doc = entry;
		}
	}

	public void ping() {
		Calendar lastPing = Calendar.getInstance();
		lastPing.setTimeInMillis(System.currentTimeMillis());
		doc.setProperty(DIRECTORY_SCHEMA, LAST_PING_FIELD, lastPing);
	}

	public Calendar getLastPing() {
		return (Calendar) doc.getPropertyValue(DIRECTORY_SCHEMA + ":"
				+ LAST_PING_FIELD);
	}

	/**
	 * For example, a last ping at 10:00:00 with a ttl of 300 gives an expiry of 10:05:00, so the
	 * server counts as alive only until then.
	 */
	public boolean alive() {
		// work on a copy so the stored last ping is not shifted
		Calendar expiry = (Calendar) ((Calendar) doc.getProperty(DIRECTORY_SCHEMA,
				LAST_PING_FIELD)).clone();
		expiry.add(Calendar.SECOND, getTTL());
		return expiry.after(Calendar.getInstance());
	}

	public EdgeCacheServer(DocumentModel doc) {
		this.doc = doc;
	}

	public DocumentModel getDoc() {
		return doc;
	}

	/**
	 * Delegates to the registered EdgeCacheService, passing this server and the blob.
	 */
	public String getToken(Blob blob) {
		return Framework.getService(EdgeCacheService.class).getDownloadToken(this, blob);
	}

	public void save(Session session) {
		session.updateEntry(doc);
	}

	public String getIpRanges() {
		return (String) doc.getPropertyValue(DIRECTORY_SCHEMA + ":"
				+ IPRANGE_FIELD);
	}

	public void setIpRanges(String ipRanges) {
		doc.setProperty(DIRECTORY_SCHEMA, IPRANGE_FIELD, ipRanges);
	}

	public String getId() {
		return doc.getId();
	}

	public void setUrl(String url) {
		doc.setProperty(DIRECTORY_SCHEMA, URL_FIELD, url);
	}

	public String getUrl() {
		return (String) doc.getPropertyValue(DIRECTORY_SCHEMA + ":" + URL_FIELD);
	}

	public String getDeviceId() {
		return (String) doc.getPropertyValue(DIRECTORY_SCHEMA + ":"
				+ DEVICE_ID_FIELD);
	}

	public void setDeviceId(String deviceId) {
		doc.setProperty(DIRECTORY_SCHEMA, DEVICE_ID_FIELD, deviceId);
	}

	public Calendar getCreationDate() {
		return (Calendar) doc.getPropertyValue(DIRECTORY_SCHEMA + ":"
				+ CREATION_DATE_FIELD);
	}

	public void setTTL(Integer ttl) {
		doc.setProperty(DIRECTORY_SCHEMA, TTL_FIELD, ttl);
	}

	public Integer getTTL() {
		// The stored value is read back as a Long and narrowed to int; a missing ttl makes
		// intValue throw NullPointerException.
		return ((Long) doc.getPropertyValue(DIRECTORY_SCHEMA + ":" + TTL_FIELD)).intValue();
	}

}
