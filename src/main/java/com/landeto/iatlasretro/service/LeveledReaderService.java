package com.landeto.iatlasretro.service;

import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;
import retrofit.http.QueryMap;

/**
 * The type Leveled reader service.
 */
public interface LeveledReaderService
{
    /**
     * Get leveled readers list.
     *
     * @param contentArea   the content area path (iatlas content area id)
     * @param pageNum       page number of the result set.
     * @param pageSize      leveled readers per page of result.
     * @param filters       filter query using 'Map' object.
     *
     * @return the list of leveled readers
     */
    @GET( "/lvlrdr" ) List<AssetVO> getLeveledReaders
    (
            @Query( "contentArea" )             String  contentArea,
            @Query( "pageNum" )                 int     pageNum,
            @Query( "pageSize" )                int     pageSize,
            @Query( "thumbnailSize" )           String  thumbnailSize,
            @QueryMap Map<String, List<String>>         filters

    );

    /**
     * This variant delivers its result to a Callback.
     */
    @GET( "/lvlrdr" ) void _getLeveledReaders
            (
                    @Query( "contentArea" )             String  contentArea,
                    @Query( "pageNum" )                 int     pageNum,
                    @Query( "pageSize" )                int     pageSize,
                    @Query( "thumbnailSize" )           String  thumbnailSize,
                    @QueryMap Map<String, List<String>>         filters,
                    Callback<List<AssetVO>>                     cb
            );

    /**
     * Get leveled reader list response.
     *
     * @param contentArea   the content area path (iatlas content area id)
     * @param pageNum       page number of the result set.
     * @param pageSize      leveled readers per page of result.
     * @param filters       filter query using 'Map' object.
     *
     * @return the raw REST response
     */
    @GET( "/lvlrdr" ) Response _getLeveledReaders
    (
            @Query( "contentArea" )             String  contentArea,
            @Query( "pageNum" )                 int     pageNum,
            @Query( "pageSize" )                int     pageSize,
            @Query( "thumbnailSize" )           String  thumbnailSize,
            @QueryMap Map<String, List<String>>         filters

    );

    /**
     * Gets leveled reader filters.
     *
     * @return the leveled reader filter data
     */
    @GET( "/lvlrdr/filterData" ) Map<String, List<String>> getLeveledReaderFilters
    (
           @Query( "include" ) String... included
    );


    /**
     * This overload delivers its result to a Callback.
     */
    @GET( "/lvlrdr/filterData" ) void getLeveledReaderFilters
    (
            @Query( "include" )                         String[] included,
            Callback<Map<String, List<String>>>         cb
    );

    /**
     * Gets leveled reader filter raw REST response.
     *
     * @return the raw REST response
     */
    @GET( "/lvlrdr/filterData" ) Response _getLeveledReaderFilters
    (
            @Query( "include" ) String... included
    );
}
