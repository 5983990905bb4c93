// Stand-in for the Renterio platform, which loads this bundle and cannot be had here.
package org.renterio.runtime.model;

public class DefaultComponent {
}
