// Stand-in for the Renterio platform, which loads this bundle and cannot be had here.
package org.renterio.ecm.core.io.marshallers.json;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;

public abstract class AbstractJsonWriter<T> {

	public abstract void write(T entity, JsonGenerator jg) throws IOException;
}
