// Stand-in for the Renterio platform, which loads this bundle and cannot be had here.
// The platform's instance registration: no instance is registered here, so it always refuses.
package org.renterio.connect.identity;

public class LogicalInstanceIdentifier {

	public static class NoCLID extends Exception {

		private static final long serialVersionUID = 1L;

		public NoCLID(String message) {
			super(message);
		}
	}

	public static LogicalInstanceIdentifier instance() {
		return new LogicalInstanceIdentifier();
	}

	public String getCLID2() throws NoCLID {
		throw new NoCLID("No registered instance");
	}
}
