// Stand-in for the Renterio platform, which loads this bundle and cannot be had here.
package org.renterio.ecm.core.api;

public class PropertyException extends RenterioException {

	private static final long serialVersionUID = 1L;

	public PropertyException(String message) {
		super(message);
	}
}
