package com.landeto.cedmobile.controller.io.net.retrofit.converter.mapper.tincan;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * Houses a String of JSON text.
 */
public class StringOfJSON
{
    //------------------------------------------
	//	Private Properties
	//------------------------------------------

    private String source;

    //------------------------------------------
    //	Constructors
    //------------------------------------------

    /**
     * Creates a new StringOfJSON.
     *
     * @param source   the JSON text.
     */
    public StringOfJSON(String source)
    {
        // The text is stored unchecked; malformed JSON shows up only in toJSONNode or in raw
        // output.
        this.source = source;
    }

    //------------------------------------------
    //	Public Methods
    //------------------------------------------

    /**
     * Returns a real JSON representation.
     *
     * @return JsonNode representing the source String.
     * @throws IOException
     */
    public JsonNode toJSONNode() throws IOException
    {
        // A null source yields null instead of a parse error.
        if (null == source)
        {
            return null;
        }

        // Malformed text throws a Jackson processing exception, which is an IOException.
        return Mapper.getInstance().readValue(source, JsonNode.class);
    }

    /**
     * @return the JSON text.
     */
    @Override
    public String toString()
    {
        // CustomObjectMapper's RawSerializer writes this value verbatim into the output.
        return source;
    }

}
