// Stand-in for the Renterio platform, which loads this bundle and cannot be had here.
package org.renterio.ecm.core.blob;

import org.renterio.ecm.core.api.Blob;

public interface ManagedBlob extends Blob {

	String getProviderId();
}
