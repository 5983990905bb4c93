/*
 * Tests the edge cache service from Framework: registering, reading, updating, pinging and
 * unregistering servers, and picking a server for a client IPv4 address. It also covers download
 * tokens, string and stream encryption round trips, how the redirect resolver reads the client
 * address from headers, the three JSON writers, and range validation. Framework hands the same
 * service to every test, so the method run after each test unregisters every server. That keeps
 * counts and lookups in one test free of servers left by another.
 */
package com.renterio.edgecache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.renterio.ecm.core.blob.BlobManager.UsageHint.DOWNLOAD;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renterio.edgecache.component.EdgeCacheServerListWriter;
import com.renterio.edgecache.component.EdgeCacheServerWriter;
import com.renterio.edgecache.component.EdgeServerConfigurationWriter;
import com.renterio.edgecache.download.EdgeCacheRedirectResolver;
import com.renterio.edgecache.model.EdgeServerConfiguration;
import com.renterio.edgecache.service.EdgeCacheServer;
import com.renterio.edgecache.service.EdgeCacheService;
import com.renterio.edgecache.service.EdgeCacheServiceImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.core.blob.ManagedBlob;
import org.renterio.ecm.core.io.marshallers.json.AbstractJsonWriter;
import org.renterio.runtime.api.Framework;

public class EdgeCacheTest {

	/**
	 * The key is the 32-byte SHA-256 digest of a fixed string, so the encryption tests always use
	 * the same key.
	 */
	private static final byte[] KEY = DigestUtils.sha256("key");

	/**
	 * The MANAGED blob carries a provider id, while the PLAIN blob below has only the same digest,
	 * mime type and file name; the token test uses the pair to show the two kinds are treated
	 * differently.
	 */
	private static final ManagedBlob MANAGED = new ManagedBlob() {
		public String getDigest() { return "0cc175b9c0f1b6a831c399e269772661"; }
		public String getMimeType() { return "text/plain"; }
		public String getFilename() { return "a.txt"; }
		public String getProviderId() { return "default"; }
	};

	private static final Blob PLAIN = new Blob() {
		public String getDigest() { return MANAGED.getDigest(); }
		public String getMimeType() { return "text/plain"; }
		public String getFilename() { return "a.txt"; }
	};

	private final EdgeCacheService service = Framework.getService(EdgeCacheService.class);

	@After
	public void unregisterAll() {
		for (EdgeCacheServer server : service.getEdgeCacheServers()) {
			service.unregisterServer(server.getId());
		}
	}

	private EdgeCacheServer register(String deviceId, String ipRanges, int ttl) {
		return service.registerServer(deviceId, ipRanges, "http://" + deviceId, ttl);
	}

	@Test
	public void registerServerGivesOneEntryPerDevice() {
		EdgeCacheServer server = register("edge", "10.0.0.0/8", 60);
		assertNotNull(server.getId());
		// Registering an already known device id again returns the same id and keeps a single
		// entry, even when the ranges, URL and TTL differ.
		assertEquals(server.getId(), service.registerServer("edge", "11.0.0.0/8", "http://other", 1).getId());
		assertEquals(1, service.getEdgeCacheServers().size());
		// "10.0.0/8" has only three octets, so registration rejects it.
		assertThrows(IllegalArgumentException.class, () -> register("bad", "10.0.0/8", 60));
	}

	@Test
	public void getServerByToken() {
		EdgeCacheServer server = register("edge", "10.0.0.0/8", 60);
		assertEquals("edge", service.getServer(server.getId()).getDeviceId());
		assertNull(service.getServer("unknown"));
	}

	@Test
	public void getEdgeCacheServersNewestFirst() throws InterruptedException {
		register("old", "10.0.0.0/8", 60);
		// The pause makes the two creation dates differ; within one millisecond the newest-first
		// order could not be checked.
		Thread.sleep(5);
		register("new", "11.0.0.0/8", 60);
		assertEquals("new,old", service.getEdgeCacheServers().stream().map(EdgeCacheServer::getDeviceId)
				.collect(Collectors.joining(",")));
	}

	@Test
	public void updateServerChangesWhatIsReadBack() {
		String id = register("edge", "10.0.0.0/8", 60).getId();
		service.updateServer(id, "192.168.0.0/16", "http://new", 120);
		EdgeCacheServer read = service.getServer(id);
		assertEquals("192.168.0.0/16", read.getIpRanges());
		assertEquals("http://new", read.getUrl());
		assertEquals(120, (int) read.getTTL());
		// Invalid ranges are rejected before anything is stored, even with a null TTL.
		assertThrows(IllegalArgumentException.class, () -> service.updateServer(id, "junk", "http://bad", null));
		// An unknown id is passed over without an exception and without creating an entry, as the
		// unchanged URL and the count of one show.
		service.updateServer("unknown", "junk", "http://bad", 1);
		assertEquals("http://new", service.getServer(id).getUrl());
		assertEquals(1, service.getEdgeCacheServers().size());
	}

	@Test
	public void pingServerMovesLastPingAndAnswersConfiguration() throws InterruptedException {
		EdgeCacheServer server = register("edge", "10.0.0.0/8", 60);
		// The pause lets the ping's time be strictly later than the lastPing held by the object
		// returned at registration.
		Thread.sleep(5);
		EdgeServerConfiguration config = service.pingServer(server.getId());
		assertTrue(service.getServer(server.getId()).getLastPing().after(server.getLastPing()));
		assertNotNull(config.get("timestamp"));
		// Configuration values are read as strings, so the numbers are compared as text.
		assertEquals("1", config.get("token_reusability"));
		assertEquals("3600", config.get("token_expire"));
	}

	@Test
	public void unregisterServerRemovesEntry() {
		String id = register("edge", "10.0.0.0/8", 60).getId();
		service.unregisterServer(id);
		assertNull(service.getServer(id));
	}

	@Test
	public void getEdgeCacheServerForIpV4PicksMostSpecificLiveServer() {
		register("wide", "10.0.0.0/8", 60);
		register("narrow", "192.168.1.0/24; 10.1.0.0/16", 60);
		register("dead", "10.1.2.0/24", 0);
		register("exact", "10.9.9.9", 60);
		assertEquals("narrow", service.getEdgeCacheServerForIpV4("10.1.2.3").getDeviceId());
		assertEquals("wide", service.getEdgeCacheServerForIpV4("10.2.0.1").getDeviceId());
		assertEquals("exact", service.getEdgeCacheServerForIpV4("10.9.9.9").getDeviceId());
		assertNull(service.getEdgeCacheServerForIpV4("203.0.113.1"));
	}

	@Test
	public void getDownloadTokenStopsAtRegistrationCheck() {
		EdgeCacheServer server = register("edge", "10.0.0.0/8", 60);
		// A managed blob makes the token call throw a RenterioException, while a plain Blob gets a
		// null token; a null server also gives null.
		assertThrows(RenterioException.class, () -> server.getToken(MANAGED));
		assertNull(server.getToken(PLAIN));
		assertNull(service.getDownloadToken(null, MANAGED));
	}

	@Test
	public void encryptStringRoundTrip() {
		// The accented characters check that the round trip keeps non-ASCII text intact.
		String plain = "{\"filename\":\"été.txt\"}";
		String cypher = service.encryptString(KEY, plain);
		assertNotEquals(plain, cypher);
		assertEquals(plain, service.decryptString(KEY, cypher));
		// Decrypting with a different key throws rather than returning altered text.
		assertThrows(RenterioException.class, () -> service.decryptString(DigestUtils.sha256("other"), cypher));
	}

	@Test
	public void encryptStreamRoundTrip() throws IOException {
		byte[] content = "edge cache content, longer than one AES block".getBytes("UTF-8");
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		// Closing the stream before the encrypted bytes are read makes it write everything it has
		// buffered; the content is longer than one block so more than one block is produced.
		try (OutputStream out = service.encryptStream(KEY, encrypted)) {
			out.write(content);
		}
		ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
		service.decryptStream(KEY, new ByteArrayInputStream(encrypted.toByteArray()), decrypted);
		assertArrayEquals(content, decrypted.toByteArray());
		// Four bytes are too few to decrypt, and the failure comes out as a RenterioException.
		assertThrows(RenterioException.class,
				() -> service.decryptStream(KEY, new ByteArrayInputStream(new byte[4]), decrypted));
		// The first 20 encrypted bytes are followed by a read that throws an IOException; the test
		// checks that a failure mid-stream also comes out as a RenterioException.
		InputStream broken = new SequenceInputStream(new ByteArrayInputStream(encrypted.toByteArray(), 0, 20),
				new InputStream() {
					public int read() throws IOException { throw new IOException("connection reset"); }
				});
		assertThrows(RenterioException.class, () -> service.decryptStream(KEY, broken, new ByteArrayOutputStream()));
	}

	@Test
	public void redirectResolverTakesClientAddressFromHeaders() throws IOException {
		register("edge", "10.0.0.0/8", 60);
		EdgeCacheRedirectResolver resolver = new EdgeCacheRedirectResolver();
		assertThrows(RenterioException.class, () -> resolver.getURI(MANAGED, DOWNLOAD, request("10.1.1.1", null, null)));
		assertNull(resolver.getURI(MANAGED, DOWNLOAD, request("10.1.1.1", "203.0.113.1", null)));
		assertThrows(RenterioException.class, () -> resolver.getURI(MANAGED, DOWNLOAD,
				request("203.0.113.1", "203.0.113.1", "10.1.1.1, 203.0.113.9")));
		assertNull(resolver.getURI(MANAGED, DOWNLOAD, request("10.1.1.1", "10.1.1.1", "203.0.113.1, 10.1.1.1")));
	}

	/**
	 * Apart from getRemoteAddr, the proxy matches a call's first argument against the two header
	 * names, so getHeader("X-Real-IP") and getHeader("X-Forwarded-For") get the given values and
	 * other headers get null.
	 */
	private static HttpServletRequest request(String remote, String realIp, String forwardedFor) {
		return (HttpServletRequest) Proxy.newProxyInstance(EdgeCacheTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getRemoteAddr".equals(method.getName()) ? remote
						: "X-Real-IP".equals(args[0]) ? realIp : "X-Forwarded-For".equals(args[0]) ? forwardedFor : null);
	}

	@Test
	public void writersRenderServerListAndConfiguration() throws IOException {
		EdgeCacheServer server = register("edge", "10.0.0.0/8", 60);
		JsonObject json = write(new EdgeCacheServerWriter(), server);
		assertEquals("edgecacheserver", json.get("entity-type").getAsString());
		assertEquals(server.getId(), json.get("id").getAsString());
		assertEquals("edge", json.get("deviceId").getAsString());
		assertEquals("10.0.0.0/8", json.get("ipRanges").getAsString());
		assertEquals("http://edge", json.get("url").getAsString());
		assertEquals(60, json.get("ttl").getAsInt());
		// The creation date is written as a date string that parses back to the same millisecond
		// as the server's calendar.
		assertEquals(server.getCreationDate().getTimeInMillis(),
				DateTime.parse(json.get("creationDate").getAsString()).getMillis());
		assertTrue(json.get("alive").getAsBoolean());
		JsonObject list = write(new EdgeCacheServerListWriter(), service.getEdgeCacheServers());
		assertEquals("edgecacheservers", list.get("entity-type").getAsString());
		// Each entry of the list output must equal what the single-server writer produced for the
		// same server.
		assertEquals(json, list.getAsJsonArray("entries").get(0));
		JsonObject config = write(new EdgeServerConfigurationWriter(), service.pingServer(server.getId()));
		// The configuration writer labels its object "map", and its values stay strings as in the
		// ping test.
		assertEquals("map", config.get("entity-type").getAsString());
		assertEquals("3600", config.get("token_expire").getAsString());
	}

	private static <T> JsonObject write(AbstractJsonWriter<T> writer, T entity) throws IOException {
		StringWriter out = new StringWriter();
		// Closing the generator completes and flushes the JSON into the StringWriter before Gson
		// parses it.
		try (JsonGenerator jg = new JsonFactory().createJsonGenerator(out)) {
			writer.write(entity, jg);
		}
		return JsonParser.parseString(out.toString()).getAsJsonObject();
	}

	@Test
	public void validateRangesRules() {
		// The cast works only while the service Framework deploys is EdgeCacheServiceImpl, whose
		// validateRanges is reachable from this package.
		EdgeCacheServiceImpl impl = (EdgeCacheServiceImpl) service;
		assertTrue(impl.validateRanges("10.0.0.0/8; 192.168.1.0/24;255.255.255.255/32"));
		// An octet above 255, a prefix above 32, any unparsable block, and blocks separated only
		// by a space each make the whole string invalid.
		assertFalse(impl.validateRanges("256.0.0.1"));
		assertFalse(impl.validateRanges("10.0.0.0/33"));
		assertFalse(impl.validateRanges("10.0.0.0/8;junk"));
		assertFalse(impl.validateRanges("10.0.0.0/8 10.1.0.0/16"));
	}
}
