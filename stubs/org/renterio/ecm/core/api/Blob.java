// Stand-in for the Renterio platform, which loads this bundle and cannot be had here.
package org.renterio.ecm.core.api;

public interface Blob {

	String getDigest();

	String getMimeType();

	String getFilename();
}
