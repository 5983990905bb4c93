/*
 * Writes one edge cache server as a flat JSON object holding its id, device, IP ranges, URL,
 * dates, TTL and liveness. The instance write method and the list writer both go through the
 * static writeObject, so they share one field layout.
 */
package com.renterio.edgecache.component;

import com.renterio.edgecache.service.EdgeCacheServer;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.renterio.ecm.core.io.marshallers.json.AbstractJsonWriter;
import org.renterio.ecm.core.io.registry.reflect.Instantiations;
import org.renterio.ecm.core.io.registry.reflect.Setup;

@Setup(mode = Instantiations.SINGLETON, priority = 2000)
public class EdgeCacheServerWriter extends AbstractJsonWriter<EdgeCacheServer> {
	
	public static final String ENTITY_TYPE = "edgecacheserver";

	@Override
	public void write(EdgeCacheServer token, JsonGenerator jg)
			throws IOException {
		writeObject(token, jg);
	}
	
	public static void writeObject(EdgeCacheServer token, JsonGenerator jg)
			throws IOException {
		jg.writeStartObject();
		jg.writeStringField("entity-type", ENTITY_TYPE);
		jg.writeStringField("id", token.getId());
		jg.writeStringField("deviceId", token.getDeviceId());
		jg.writeStringField("ipRanges", token.getIpRanges());
		jg.writeStringField("url", token.getUrl());
		// Both dates use the same ISO 8601 formatter, which includes milliseconds and the zone
		// offset, and each Calendar is wrapped in a Joda DateTime before printing.
		DateTimeFormatter dateTime = ISODateTimeFormat.dateTime();
		jg.writeStringField("creationDate",
				dateTime.print(new DateTime(token.getCreationDate())));
		jg.writeNumberField("ttl", token.getTTL());
		jg.writeStringField("lastPing",
				dateTime.print(new DateTime(token.getLastPing())));
		// alive is not stored; it is computed at write time from lastPing plus ttl, so the same
		// server can serialize differently from one call to the next.
		jg.writeBooleanField("alive", token.alive());
		jg.writeEndObject();
	}
}
