/*
 * Registers two edge cache servers whose IPv4 ranges overlap and prints the server list and the
 * configuration answered to a ping, both as pretty-printed JSON. It then asks which server covers
 * one address and asks the redirect resolver for a download URI for one client inside the ranges
 * and one outside. The service from Framework holds the registered servers across all of these
 * calls. Unregistering both servers at the end lets the final count show what the service still
 * holds.
 */
package com.renterio.edgecache.example;

import com.renterio.edgecache.component.EdgeCacheServerListWriter;
import com.renterio.edgecache.component.EdgeServerConfigurationWriter;
import com.renterio.edgecache.download.EdgeCacheRedirectResolver;
import com.renterio.edgecache.service.EdgeCacheServer;
import com.renterio.edgecache.service.EdgeCacheService;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.core.blob.BlobManager;
import org.renterio.ecm.core.blob.ManagedBlob;
import org.renterio.runtime.api.Framework;

/**
 * Plays the platform's part for the bundle, as deployed from its own files by the stand-in.
 */
public class EdgeCacheExample {

	public static void main(String[] args) throws IOException {
		EdgeCacheService service = Framework.getService(EdgeCacheService.class);
		EdgeCacheServer wide = service.registerServer("edge-wide", "10.0.0.0/8", "edge-wide.example:8080", 300);
		EdgeCacheServer narrow = service.registerServer("edge-narrow", "10.1.0.0/16; 192.168.1.0/24",
				"https://edge-narrow.example", 300);

		// The generator is shared by both writers and buffers its output, while println writes
		// straight to System.out; each flush pushes the JSON out before the next heading is
		// printed, so the output stays in order.
		JsonGenerator jg = new JsonFactory().createJsonGenerator(System.out).useDefaultPrettyPrinter();
		System.out.println("Edge cache servers:");
		new EdgeCacheServerListWriter().write(service.getEdgeCacheServers(), jg);
		jg.flush();
		System.out.println("\nConfiguration answered to a ping of " + narrow.getDeviceId() + ":");
		new EdgeServerConfigurationWriter().write(service.pingServer(narrow.getId()), jg);
		jg.flush();
		// The test for this lookup expects the narrower /16 server, not the /8 one, for an address
		// inside both ranges.
		System.out.println("\nServer for 10.1.2.3: " + service.getEdgeCacheServerForIpV4("10.1.2.3").getDeviceId());

		ManagedBlob blob = new ManagedBlob() {
			public String getDigest() { return "0cc175b9c0f1b6a831c399e269772661"; }
			public String getMimeType() { return "text/plain"; }
			public String getFilename() { return "a.txt"; }
			public String getProviderId() { return "default"; }
		};
		EdgeCacheRedirectResolver resolver = new EdgeCacheRedirectResolver();
		for (String client : new String[] { "10.1.2.3", "203.0.113.5" }) {
			try {
				URI uri = resolver.getURI(blob, BlobManager.UsageHint.DOWNLOAD, request(client));
				System.out.println("Download URI for client " + client + ": "
						+ (uri == null ? "none, the platform serves the blob itself" : uri));
			} catch (RenterioException e) {
				System.out.println("Download for client " + client + " refused: " + e.getMessage());
			}
		}

		service.unregisterServer(wide.getId());
		service.unregisterServer(narrow.getId());
		System.out.println("Servers left: " + service.getEdgeCacheServers().size());
	}

	/**
	 * The proxy answers only getRemoteAddr; any other call, getHeader included, returns null, so
	 * the resolver finds no forwarding headers and falls back to this address.
	 */
	private static HttpServletRequest request(String remoteAddr) {
		return (HttpServletRequest) Proxy.newProxyInstance(EdgeCacheExample.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getRemoteAddr".equals(method.getName()) ? remoteAddr : null);
	}
}
