/*
 * Jackson ObjectMapper preset for the REST layer. A module writes DateTimeZone and
 * ThumbnailSizeType as plain strings and reads them back, and writes StringOfJSON raw. The
 * constructor also writes dates as text and leaves null properties out.
 */
package com.landeto.cedmobile.controller.io.net.retrofit.converter.mapper;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.RawSerializer;
import com.landeto.cedmobile.controller.io.net.retrofit.converter.mapper.tincan.StringOfJSON;
import com.landeto.mobileiatlasvos.service.iatlas.ThumbnailSizeType;

import org.joda.time.DateTimeZone;

public class CustomObjectMapper extends ObjectMapper
{
    //------------------------------------------
    //	Constructors
    //------------------------------------------

    /**
     * Creates a new ObjectMapper.
     */
    public CustomObjectMapper() {

        // Configure Serialization/Deserialization Module
        SimpleModule module =
                new SimpleModule("Custom Objects Serializers", new Version(1, 0, 0, "FINAL"));

        // DateTimeZone
        module.addSerializer(new DateTimeZoneSerializer());
        // The serializers are added without a type, so Jackson takes the type from their
        // handledType overrides; the deserializers need the type given here.
        module.addDeserializer(DateTimeZone.class, new DateTimeZoneDeserializer());

        // ThumbnailSizeType
        module.addSerializer(new ThumbnailSizeTypeSerializer());
        module.addDeserializer(ThumbnailSizeType.class, new ThumbnailSizeTypeDeserializer());

        // StringOfJSON
        RawSerializer stringOfJSONSerializer = new RawSerializer(StringOfJSON.class);
        // RawSerializer writes toString() unquoted, so a StringOfJSON holding {"a":1} is embedded
        // as a JSON object, not as a string.
        module.addSerializer(stringOfJSONSerializer);

        registerModule(module); // Register Module

        // Configure any non-default Mapper Config Features
        configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        // Properties whose value is null are left out of the serialized JSON instead of being
        // written as null.
        setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

}
