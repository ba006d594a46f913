package com.landeto.cedmobile.controller.io.net.retrofit.converter.mapper.tincan;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

/**
 * A convenience class to provide shortcut access to the ObjectMapper singleton
 */
public class Mapper
{

    //------------------------------------------
    //	Public Methods
    //------------------------------------------

    /**
     * Gets the ObjectMapper singleton.
     *
     * @return  the singleton.
     */
    public static ObjectMapper getInstance()
    {
        // The holder class is initialized on first call, so the mapper is built once even when
        // first calls race.
        return LazyHolder.INSTANCE;
    }

    /**
     * Gets an ObjectWriter for writing JSON text.
     *
     * @param usePrettyPrinter   if true, JSON output will be formatted.
     *
     * @return  the ObjectWriter.
     */
    public static ObjectWriter getWriter(Boolean usePrettyPrinter)
    {
        ObjectMapper mapper = getInstance();
        // usePrettyPrinter must not be null, because the Boolean is unboxed here.
        return (usePrettyPrinter) ? mapper.writer().withDefaultPrettyPrinter() : mapper.writer();
    }

    //--------------------------------------------------------------------------
    //
    //	Inner Classes
    //
    //--------------------------------------------------------------------------

    /**
     * The inner class to house the singleton instance.
     */
    private static class LazyHolder
    {
        /**
         * This is a plain ObjectMapper without the CustomObjectMapper serializers, so zones,
         * thumbnail sizes and StringOfJSON get no special handling here.
         */
        private static final ObjectMapper INSTANCE = new ObjectMapper();
    }

}
