// Stand-in for the Renterio platform, which loads this bundle and cannot be had here.
package org.renterio.ecm.core.io.download;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.blob.BlobManager;

public class DefaultRedirectResolver {

	/** No redirect: the platform serves the blob itself. */
	public URI getURI(Blob blob, BlobManager.UsageHint usage, HttpServletRequest request)
			throws IOException {
		return null;
	}
}
