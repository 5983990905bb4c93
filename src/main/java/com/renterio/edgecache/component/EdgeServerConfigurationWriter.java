/*
 * Writes the edge server configuration map as a JSON object whose first field is an entity-type of
 * map, followed by one string field per map entry in the HashMap's iteration order.
 */
package com.renterio.edgecache.component;

import com.renterio.edgecache.model.EdgeServerConfiguration;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.renterio.ecm.core.io.marshallers.json.AbstractJsonWriter;
import org.renterio.ecm.core.io.registry.reflect.Instantiations;
import org.renterio.ecm.core.io.registry.reflect.Setup;

@Setup(mode = Instantiations.SINGLETON, priority = 2000)
public class EdgeServerConfigurationWriter extends
		AbstractJsonWriter<EdgeServerConfiguration> {

	public static final String ENTITY_TYPE = "map";

	@Override
	public void write(EdgeServerConfiguration config, JsonGenerator jg)
			throws IOException {
		jg.writeStartObject();
		jg.writeStringField("entity-type", ENTITY_TYPE);
		// Every value is written as a JSON string, so numeric settings such as token_expire appear
		// quoted.
		for (Map.Entry<String, String> entry : config.entrySet()) {
			jg.writeStringField(entry.getKey(), entry.getValue());
		}
		jg.writeEndObject();
	}
}
