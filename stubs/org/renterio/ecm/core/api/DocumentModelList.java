// Stand-in for the Renterio platform, which loads this bundle and cannot be had here.
package org.renterio.ecm.core.api;

import java.util.ArrayList;

public class DocumentModelList extends ArrayList<DocumentModel> {

	private static final long serialVersionUID = 1L;
}
