/*
 * Declares the Retrofit client for books: /book/{bookId} fetches one book and /book lists the
 * bookbag. Each has blocking and Callback forms, and the bookbag also has a raw-Response form.
 */
package com.landeto.iatlasretro.service;

import com.landeto.mobileiatlasvos.service.iatlas.BookVO;

import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public interface BookService
{
    /**
     * The boolean useCdn is sent as its text, true or false.
     */
    @GET( "/book/{bookId}" ) BookVO  getBook
            (
                    @Path( "bookId" )   String   bookId,
                    @Query( "useCdn" )  boolean  alwaysUseCdn
            );

    @GET( "/book/{bookId}" ) void  getBook
            (
                    @Path( "bookId" )   String   bookId,
                    @Query( "useCdn" )  boolean  alwaysUseCdn,
                    Callback<BookVO>             cb
            );

    /**
     * Each contentAreas value becomes a repeated contentAreas parameter; when none is passed, the
     * parameter is left out.
     */
    @GET( "/book" ) List<BookVO> getBookbag
            (
                    @Query( "thumbnailSize" ) String  thumbnailSize,
                    @Query( "useCdn" )        String  useCdn,
                    @Query( "contentAreas" )  String... contentAreas
            );

    /**
     * Its Callback receives the raw Response rather than a list of BookVO.
     */
    @GET( "/book" ) void getBookbag
            (
                    @Query( "thumbnailSize" ) String                thumbnailSize,
                    @Query( "useCdn" )        String                useCdn,
                    @Query( "contentAreas" )  String[]              contentAreas,
                    Callback<Response>                              cb
            );

    /**
     * Debug form of getBookbag that returns the unconverted Response.
     */
    @GET( "/book" ) Response _getBookbag
            (
                    @Query( "thumbnailSize" ) String  thumbnailSize,
                    @Query( "useCdn" )        String  useCdn,
                    @Query( "contentAreas" )  String... contentAreas
            );
}
