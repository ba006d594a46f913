package com.landeto.cedmobile.controller.io.net.retrofit.converter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import org.apache.commons.io.IOUtils;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 *
 * This class provides a way to get raw text from a REST web service call.
 *
 */
public class StringConverter implements Converter
{
    //------------------------------------------
    //	Private Properties
    //------------------------------------------

    private static final String LOG_TAG = "StringConverter";

    //------------------------------------------
    //	Public Methods
    //------------------------------------------

    /**
     * Returns a string from the body of the REST response.
     *
     * @see retrofit.converter.Converter#fromBody(retrofit.mime.TypedInput,
     * java.lang.reflect.Type)
     */
    @Override
    public Object fromBody(TypedInput body, Type type)
            throws ConversionException
    {
        InputStream in = null;
        try
        {
            in = body.in();
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return IOUtils.toString(in, "UTF-8");
        }
        catch (IOException e) {
            // Wrapping the error lets Retrofit report it as a conversion failure with the I/O
            // cause attached.
            throw new ConversionException("StringConverter failed to stringify response contents", e);
        } finally {
            // in is still null if body.in() itself threw, so there is nothing to close.
            if (in != null) {
                IOUtils.closeQuietly(in);
            }
        }
    }

    /**
     * Not implemented
     *
     * @see retrofit.converter.Converter#toBody(java.lang.Object)
     */
    @Override
    public TypedOutput toBody(Object object)
    {
        return null;
    }
}
