/*
 * Jackson serializer that writes a ThumbnailSizeType as the string from its getKeywordREST method.
 */
package com.landeto.cedmobile.controller.io.net.retrofit.converter.mapper;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.landeto.mobileiatlasvos.service.iatlas.ThumbnailSizeType;

import java.io.IOException;

    public class ThumbnailSizeTypeSerializer extends JsonSerializer<ThumbnailSizeType>
    {

        @Override
        public Class<ThumbnailSizeType> handledType() {
            // CustomObjectMapper adds this serializer without a class argument, so Jackson reads
            // the handled type from here.
            return ThumbnailSizeType.class;
        }

        @Override
        public void serialize(ThumbnailSizeType value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException, JsonProcessingException
        {

            // Null is written as JSON null; any other value is written as its REST keyword string.
            if(value==null)
                jgen.writeNull();
            else
                jgen.writeString(value.getKeywordREST());
        }
    }
