/*
 * Declares the edge cache operations: registering, looking up, updating, pinging and removing
 * servers, matching a client IPv4 address to a server, issuing per-blob download tokens, and
 * key-based encryption and decryption of strings and streams.
 */
package com.renterio.edgecache.service;

import com.renterio.edgecache.model.EdgeServerConfiguration;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;

import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.blob.BlobManager;

public interface EdgeCacheService extends Serializable {
	
	public static final String TOKEN_HEADER = "X-Authentication-Token";

	EdgeCacheServer registerServer(String deviceId, String ipRanges, String url, Integer ttl);

	EdgeCacheServer getServer(String edgeCacheServerId);

	void unregisterServer(String edgeCacheServerId);

	List<EdgeCacheServer> getEdgeCacheServers();

	/**
	 * The redirect resolver passes the client address here; a null result means the download is
	 * not redirected.
	 */
	EdgeCacheServer getEdgeCacheServerForIpV4(String address);	

	void updateServer(String tokenId, String ipRanges, String url, Integer ttl);

	byte[] getBinaryKey(String digest);

	byte[] getTokenKey(EdgeCacheServer server, String digest);

	/**
	 * The redirect resolver only redirects when this returns a non-null token together with a
	 * non-null server.
	 */
	String getDownloadToken(EdgeCacheServer server, Blob blob);
	
	String getDownloadToken(EdgeCacheServer server, Blob blob, BlobManager.UsageHint hint);

	String encryptString(byte[] key, String plainText);

	String decryptString(byte[] key, String cypherText);

	OutputStream encryptStream(byte[] key, OutputStream os) ;

	void decryptStream(byte[] key, InputStream is, OutputStream os);

	EdgeServerConfiguration pingServer(String edgeCacheServerId);

}
