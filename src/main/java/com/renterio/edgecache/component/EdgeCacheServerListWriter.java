/*
 * Writes a list of edge cache servers as one JSON object with an entity-type of edgecacheservers
 * and an entries array. Each element goes through the static writeObject of EdgeCacheServerWriter,
 * so list entries have the same layout as single-server output.
 */
package com.renterio.edgecache.component;

import com.renterio.edgecache.service.EdgeCacheServer;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.renterio.ecm.core.io.marshallers.json.AbstractJsonWriter;
import org.renterio.ecm.core.io.registry.reflect.Instantiations;
import org.renterio.ecm.core.io.registry.reflect.Setup;

@Setup(mode = Instantiations.SINGLETON, priority = 2000)
public class EdgeCacheServerListWriter extends AbstractJsonWriter<List<EdgeCacheServer>> {
    @Override
    public void write(List<EdgeCacheServer> tokens, JsonGenerator jg) throws IOException {
        jg.writeStartObject();
        jg.writeStringField("entity-type", "edgecacheservers");
        jg.writeArrayFieldStart("entries");
        // An empty list still writes the entries field, as an empty array.
        for (EdgeCacheServer token : tokens) {
        	EdgeCacheServerWriter.writeObject(token, jg);
        }
        jg.writeEndArray();
        jg.writeEndObject();
    }
}
