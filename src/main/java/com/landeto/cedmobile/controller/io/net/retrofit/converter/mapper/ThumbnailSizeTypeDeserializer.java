/*
 * Jackson deserializer that builds a ThumbnailSizeType from its REST string through fromREST, the
 * reverse of ThumbnailSizeTypeSerializer.
 */
package com.landeto.cedmobile.controller.io.net.retrofit.converter.mapper;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.landeto.mobileiatlasvos.service.iatlas.ThumbnailSizeType;

import java.io.IOException;

public class ThumbnailSizeTypeDeserializer extends JsonDeserializer<ThumbnailSizeType>
{
//------------------------------------------
//	Public Methods
//------------------------------------------

    @Override
    public ThumbnailSizeType deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {

        // Only string and null tokens are accepted; anything else fails with a JsonParseException
        // that carries the token and its location.
        switch(jp.getCurrentToken()) {
            case VALUE_STRING:
                // A value survives a round trip only if fromREST accepts each keyword that
                // getKeywordREST writes.
                return ThumbnailSizeType.fromREST(jp.getText());
            case VALUE_NULL:
                return null;
            default:
                throw new JsonParseException("Unexpected token: " + jp.getCurrentToken(), jp.getCurrentLocation());
        }
    }

}
