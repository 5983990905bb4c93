// Stand-in for the Renterio platform, which loads this bundle and cannot be had here.
package org.renterio.ecm.core.blob;

public interface BlobManager {

	enum UsageHint {
		DOWNLOAD
	}
}
