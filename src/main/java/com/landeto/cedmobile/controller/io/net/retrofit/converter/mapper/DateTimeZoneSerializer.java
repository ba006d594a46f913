/*
 * Jackson serializer that writes a Joda DateTimeZone as its ID string, so the UTC zone becomes
 * "UTC".
 */
package com.landeto.cedmobile.controller.io.net.retrofit.converter.mapper;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.joda.time.DateTimeZone;

public class DateTimeZoneSerializer extends JsonSerializer<DateTimeZone>
{
    @Override
    public Class<DateTimeZone> handledType() {
        // Lets CustomObjectMapper register this serializer without naming the type.
        return DateTimeZone.class;
    }

    @Override
    public void serialize(DateTimeZone value, JsonGenerator jgen, SerializerProvider provider)
            throws IOException, JsonProcessingException {

        // A null zone becomes JSON null rather than a string.
        if(value==null)
            jgen.writeNull();
        else
            jgen.writeString(value.getID());
    }
}
