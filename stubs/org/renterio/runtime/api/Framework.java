// Stand-in for the Renterio platform, which loads this bundle and cannot be had here.
// On first use it deploys the component files named under "Renterio-Component" in each
// META-INF/MANIFEST.MF on the class path: it serves each <implementation> under its
// <provide interface> and opens each <directory> in the in-memory DirectoryService.
// Other contributions are for the real platform and are passed over.
package org.renterio.runtime.api;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.directory.api.DirectoryService;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Framework {

	private static Map<Class<?>, Object> services;

	public static <T> T getService(Class<T> type) {
		return type.cast(services().get(type));
	}

	public static <T> T getLocalService(Class<T> type) {
		return getService(type);
	}

	public static void doPrivileged(Runnable work) {
		work.run();
	}

	public static <T> T doPrivileged(Supplier<T> work) {
		return work.get();
	}

	private static synchronized Map<Class<?>, Object> services() {
		if (services == null) {
			Map<Class<?>, Object> deployed = new HashMap<>();
			DirectoryService directories = new DirectoryService();
			deployed.put(DirectoryService.class, directories);
			ClassLoader loader = Framework.class.getClassLoader();
			try {
				for (URL url : Collections.list(loader.getResources("META-INF/MANIFEST.MF"))) {
					try (InputStream in = url.openStream()) {
						String files = new Manifest(in).getMainAttributes().getValue("Renterio-Component");
						for (String file : files == null ? new String[0] : files.split(",")) {
							deploy(loader, file.trim(), deployed, directories);
						}
					}
				}
			} catch (Exception e) {
				throw new RenterioException("Cannot deploy the bundle", e);
			}
			services = deployed;
		}
		return services;
	}

	private static void deploy(ClassLoader loader, String file, Map<Class<?>, Object> deployed,
			DirectoryService directories) throws Exception {
		Document doc;
		try (InputStream in = loader.getResourceAsStream(file)) {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		NodeList implementations = doc.getElementsByTagName("implementation");
		if (implementations.getLength() > 0) {
			Object component = loader.loadClass(((Element) implementations.item(0)).getAttribute("class"))
					.getDeclaredConstructor().newInstance();
			NodeList provides = doc.getElementsByTagName("provide");
			for (int i = 0; i < provides.getLength(); i++) {
				deployed.put(loader.loadClass(((Element) provides.item(i)).getAttribute("interface")), component);
			}
		}
		NodeList dirs = doc.getElementsByTagName("directory");
		for (int i = 0; i < dirs.getLength(); i++) {
			Element dir = (Element) dirs.item(i);
			directories.registerDirectory(dir.getAttribute("name"), text(dir, "schema"), text(dir, "idField"));
		}
	}

	private static String text(Element parent, String tag) {
		return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
	}
}
