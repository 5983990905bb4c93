// Stand-in for the Renterio platform, which loads this bundle and cannot be had here.
package org.renterio.ecm.core.io.registry.reflect;

public enum Instantiations {
	SINGLETON
}
