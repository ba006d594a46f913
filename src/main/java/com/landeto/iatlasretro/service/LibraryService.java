package com.landeto.iatlasretro.service;

import com.landeto.mobileiatlasvos.service.iatlas.LibraryVO;
import com.landeto.mobileiatlasvos.service.iatlas.pojo.LibraryPOJO;

import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The Library Service
 */
public interface LibraryService
{

    /**
     * Identical request to getLibraries. It is the same endpoint under a debug-style name.
     */
    @GET( "/library" ) List<LibraryVO> _getLibraries
            (
                    @Query( "include" )    String[]                 included,
                    @Query( "id" )         String[]                 keys,
                    @Query( "thumbnailSize") String                 thumbnailSize
            );

    /**
     * Get a library or list of libraries. Use named parameters to filter which libraries you get.
     *
     * @param included  A comma separated list of one or more optional elements to include
     * @param keys      A comma separated list of library keys; only returns libraries which match
     * @param thumbnailSize  the size of library thumbnails
     *
     * @return a list of Library VOs matching the query
     */
    @GET( "/library" ) List<LibraryVO> getLibraries
            (
                    @Query( "include" )    String[]                 included,
                    @Query( "id" )         String[]                 keys,
                    @Query( "thumbnailSize") String                 thumbnailSize
            );

    /**
     * The callback receives the raw Response.
     */
    @GET( "/library" ) void getLibraries
            (
                    @Query( "include" )    String[]                 included,
                    @Query( "id" )         String[]                 keys,
                    @Query( "thumbnailSize") String                 thumbnailSize,
                    Callback<Response>                              cb
            );


    /**
     * Get library by id.    Hit iATLAS with the given library id and get data.
     *
     * @param key the key
     * @param include A comma separated list of one or more optional elements to include
     * @return the library vo
     */
    @GET( "/library/{id}" ) LibraryVO getLibraryById
            (
                    @Path( "id" )             String                key,
                    @Query( "include" )       String[]              include,
                    @Query( "thumbnailSize") String                 thumbnailSize
            );

    @GET( "/library/{id}" ) void getLibraryById
            (
                    @Path( "id" )             String                key,
                    @Query( "include" )       String[]              include,
                    @Query( "thumbnailSize") String                 thumbnailSize,
                    Callback<LibraryVO>                             cb
            );

    /**
     * Unlike getLibraryById, this sends no thumbnailSize, and it delivers a LibraryPOJO.
     */
    @GET( "/library/{id}" ) void getLibraryByIdAsync
            (
                    @Path( "id" )             String          key,
                    @Query( "include" )       String[]        include,
                    Callback<LibraryPOJO>                     cb
            );


    /**
     * The search is paged through the pageNum and pageSize ints, which are always sent.
     */
    @GET( "/library/{id}/search" ) LibraryVO searchLibrary
            (
                    @Path( "id" )               String key,
                    @Query( "contentArea" )     String contentAreaFq,
                    @Query( "keyword" )         String searchQuery,
                    @Query( "pageNum" )         int    page,
                    @Query( "pageSize" )        int    pageSize,
                    @Query( "thumbnailSize" )   String thumbnailSize
            );

    @GET( "/library/{id}/search" ) void searchLibrary
            (
                    @Path( "id" )               String               key,
                    @Query( "contentArea" )     String               contentAreaFq,
                    @Query( "keyword" )         String               searchQuery,
                    @Query( "pageNum" )         int                  page,
                    @Query( "pageSize" )        int                  pageSize,
                    @Query( "thumbnailSize" )   String               thumbnailSize,
                    Callback<LibraryPOJO>                            cb
            );



    /**
     * This variant gets the response for debugging purposes
     */

    @GET( "/library/{id}" ) Response _getLibraryById
            (
                    @Path( "id" )             String                key,
                    @Query( "include" )       String[]              include,
                    @Query( "thumbnailSize") String                 thumbnailSize
            );

    @GET( "/library/{id}/search" ) Response _searchLibrary
            (
                    @Path( "id" )               String key,
                    @Query( "contentArea" )     String contentAreaFq,
                    @Query( "keyword" )         String searchQuery,
                    @Query( "pageNum" )         int    page,
                    @Query( "pageSize" )        int    pageSize,
                    @Query( "thumbnailSize" )   String thumbnailSize
            );

}
