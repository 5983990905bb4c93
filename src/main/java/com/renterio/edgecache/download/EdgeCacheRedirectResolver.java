/*
 * Chooses where a blob download is redirected. It works out the client address, asks
 * EdgeCacheService for a matching edge cache server and a download token, and builds a URL on that
 * server from the blob digest and the encoded token. If there is no server or token, or the URL
 * can't be built, it falls back to the default resolver.
 */
package com.renterio.edgecache.download;

import com.renterio.edgecache.service.EdgeCacheServer;
import com.renterio.edgecache.service.EdgeCacheService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.PropertyException;
import org.renterio.ecm.core.blob.BlobManager;
import org.renterio.ecm.core.io.download.DefaultRedirectResolver;
import org.renterio.runtime.api.Framework;

public class EdgeCacheRedirectResolver extends DefaultRedirectResolver {

	private static final Log log = LogFactory
			.getLog(EdgeCacheRedirectResolver.class);

	@Override
	public URI getURI(Blob blob, BlobManager.UsageHint usage, HttpServletRequest request)
			throws IOException {
		EdgeCacheService service = Framework
				.getLocalService(EdgeCacheService.class);
		String address = request.getRemoteAddr();

		// If there is an forwarded-host header from Nginx or Apache
		if (request.getHeader("X-Real-IP") != null) {
			address = request.getHeader("X-Real-IP").trim();
		}
		// This header is checked after X-Real-IP, so it wins when both are present; only the first
		// comma-separated address is used.
		if (request.getHeader("X-Forwarded-For") != null) {
			String[] values = request.getHeader("X-Forwarded-For").split(",");
			address = values[0].trim();
		}
		EdgeCacheServer server = service.getEdgeCacheServerForIpV4(address);
		// The token is requested before the null check, so getDownloadToken can receive a null
		// server here.
		String downloadToken = service.getDownloadToken(server, blob);
		//Only return the edge cache server if we have a token.
		if (server != null && downloadToken != null) {
			try {
				String url = server.getUrl();
				//If protocol is missing, use HTTP
				if (!url.startsWith("http")){
					url = "http://" + url;
				}
				return new URL(url + '/' + blob.getDigest() + "?token="
						+ URLEncoder.encode(downloadToken, "UTF-8")).toURI();
			} catch (PropertyException | URISyntaxException
					| MalformedURLException e) {
				log.warn("Can't redirect to EdgeCacheServer", e);
			}
		}
		return super.getURI(blob, usage, request);
	}

}
