// Stand-in for the Renterio platform, which loads this bundle and cannot be had here.
package org.renterio.ecm.core.api;

public class RenterioException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RenterioException(String message) {
		super(message);
	}

	public RenterioException(Throwable cause) {
		super(cause);
	}

	public RenterioException(String message, Throwable cause) {
		super(message, cause);
	}
}
