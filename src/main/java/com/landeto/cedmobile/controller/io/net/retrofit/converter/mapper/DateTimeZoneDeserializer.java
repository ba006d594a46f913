/*
 * Jackson deserializer that turns a JSON string zone ID into a Joda DateTimeZone, the reverse of
 * DateTimeZoneSerializer.
 */
package com.landeto.cedmobile.controller.io.net.retrofit.converter.mapper;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.joda.time.DateTimeZone;

public class DateTimeZoneDeserializer extends JsonDeserializer<DateTimeZone>
{
    @Override
    public DateTimeZone deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {

        // Only a string or null token is accepted; a number, object or array raises a
        // JsonParseException with the parser location.
        switch(jp.getCurrentToken()) {
            case VALUE_STRING:
                // forID resolves an ID such as "UTC" to its zone; for an unknown ID, Joda throws
                // IllegalArgumentException.
                return DateTimeZone.forID(jp.getText());
            case VALUE_NULL:
                return null;
            default:
                throw new JsonParseException("Unexpected token: " + jp.getCurrentToken(), jp.getCurrentLocation());
        }
    }
}
