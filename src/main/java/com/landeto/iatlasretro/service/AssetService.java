/*
 * Declares the Retrofit client for asset lookups under /asset/{id}. A RestAdapter turns each
 * annotated method into an HTTP GET, filling {id} and {mid} from the @Path arguments and appending
 * each @Query argument as a parameter. Each endpoint comes in three forms: a blocking one that
 * returns the converted body, and a void one that returns at once and delivers the converted body
 * to a Callback passed last. The third is an underscore-prefixed debug form that returns the raw
 * Response. Every parameter is a String, useCdn included, so callers pass its textual value.
 */
package com.landeto.iatlasretro.service;

import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;
import com.landeto.mobileiatlasvos.service.iatlas.pojo.AssetPOJO;

import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public interface AssetService
{

    /**
     * Blocking call that lists the assets under the given id for one platform, with thumbnails at
     * thumbnailSize.
     */
    @GET("/asset/{id}/showAll") public List<AssetVO> getAllAssets
            (
                    @Path( "id" )            String     id,
                    @Query( "platform" )     String       platform,
                    @Query( "thumbnailSize" ) String      thumbnailSize,
                    @Query( "useCdn" )      String        useCdn
            );

    /**
     * Same request as above; the void return and the trailing Callback make the call asynchronous.
     */
    @GET("/asset/{id}/showAll") void getAllAssets
            (
                    @Path( "id" )            String     id,
                    @Query( "platform" )     String       platform,
                    @Query( "thumbnailSize" ) String      thumbnailSize,
                    @Query( "useCdn" )      String        useCdn,
                    Callback<List<AssetVO>>               callback
            );

    /**
     * Same listing, with mid as an extra path segment after showAll.
     */
    @GET( "/asset/{id}/showAll/{mid}" ) List<AssetVO> getAllAssetsMid
            (
                    @Path( "id" )            String     id,
                    @Path( "mid" )           String     mid,
                    @Query( "platform" )     String       platform,
                    @Query( "thumbnailSize" ) String      thumbnailSize,
                    @Query( "useCdn" )      String        useCdn
            );

    /**
     * Asynchronous form of getAllAssetsMid, delivering the converted list to the callback.
     */
    @GET( "/asset/{id}/showAll/{mid}" ) void getAllAssetsMid
            (
                    @Path( "id" )           String      id,
                    @Path( "mid" )          String      mid,
                    @Query( "platform" )    String      platform,
                    @Query( "thumbnailSize" ) String    thumbnailSize,
                    @Query( "useCdn" )      String      useCdn,
                    Callback<List<AssetVO>>             callback
            );

    /**
     * Fetches a single asset; this endpoint takes an encoding parameter where the listings take
     * platform.
     */
    @GET( "/asset/{id}" ) AssetVO getAsset
            (
                    @Path( "id" )            String       id,
                    @Query( "encoding")      String       encoding,
                    @Query( "thumbnailSize") String       thumbnailSize,
                    @Query( "useCdn" )       String       useCdn
            );

    /**
     * Asynchronous form of getAsset, delivering one AssetVO.
     */
    @GET( "/asset/{id}" ) void getAsset
            (
                    @Path( "id" )                String       id,
                    @Query( "encoding" )         String       encoding,
                    @Query( "thumbnailSize")     String       thumbnailSize,
                    @Query( "useCdn" )           String       useCdn,
                    Callback<AssetVO>                          callback
            );

    /**
     * The targetPlatform argument is sent under the query name targetDevice.
     */
    @GET( "/asset/{id}/mobile" ) AssetVO getMobileAsset
            (
                    @Path( "id" )           String       id,
                    @Query( "targetDevice" ) String       targetPlatform,
                    @Query( "thumbnailSize" ) String      thumbnailSize,
                    @Query( "useCdn" )      String        useCdn
            );

    /**
     * Asynchronous form of getMobileAsset, with the same targetDevice naming.
     */
    @GET( "/asset/{id}/mobile" ) void getMobileAsset
            (
                    @Path( "id" )                String       id,
                    @Query( "targetDevice" )     String       targetPlatform,
                    @Query( "thumbnailSize" )    String       thumbnailSize,
                    @Query( "useCdn" )           String       useCdn,
                    Callback<AssetVO>                         callback
            );

    /**
     * Fetches the resolved form of the asset, again sending the platform as targetDevice.
     */
    @GET( "/asset/{id}/resolved" ) AssetVO getResolvedAsset
            (
                    @Path( "id" )            String       id,
                    @Query( "targetDevice" ) String       targetPlatform,
                    @Query( "thumbnailSize" ) String      thumbnailSize,
                    @Query( "useCdn" )       String       useCdn
            );

    /**
     * Its Callback is typed AssetPOJO, while the blocking getResolvedAsset returns AssetVO, so
     * asynchronous callers get a different model.
     */
    @GET( "/asset/{id}/resolved" ) void getResolvedAsset
            (
                    @Path( "id" )                String       id,
                    @Query( "targetDevice" )     String       targetPlatform,
                    @Query( "thumbnailSize" )    String       thumbnailSize,
                    @Query( "useCdn" )           String       useCdn,
                    Callback<AssetPOJO>                           callback
            );


    // --------------------------------------------- Debug APIs --------------------------------------------------------

    @GET( "/asset/{id}/showAll" ) Response _getAllAssets
            (
                    @Path( "id" )           String       id,
                    @Query( "platform" )    String       platform,
                    @Query( "thumbnailSize" ) String     thumbnailSize,
                    @Query( "useCdn" )      String       useCdn
            );

    /**
     * Debug form of getAllAssetsMid; the Response carries status, headers and the unconverted
     * body.
     */
    @GET( "/asset/{id}/showAll/{mid}" ) Response _getAllAssetsMid
            (
                    @Path( "id" )           String      id,
                    @Path( "mid" )          String      mid,
                    @Query( "platform" )    String      platform,
                    @Query( "thumbnailSize" ) String    thumbnailSize,
                    @Query( "useCdn" )      String      useCdn
            );

    /**
     * Debug form of getAsset, returning the unconverted Response.
     */
    @GET( "/asset/{id}" ) Response _getAsset
            (
                    @Path( "id" )            String       id,
                    @Query( "encoding")      String       encoding,
                    @Query( "thumbnailSize" ) String      thumbnailSize,
                    @Query( "useCdn" )       String       useCdn
            );

    /**
     * Debug form of getMobileAsset, returning the unconverted Response.
     */
    @GET( "/asset/{id}/mobile" ) Response _getMobileAsset
            (
                    @Path( "id" )            String       id,
                    @Query( "targetDevice" ) String       targetPlatform,
                    @Query( "thumbnailSize" ) String      thumbnailSize,
                    @Query( "useCdn" )       String       useCdn
            );

    /**
     * Debug form of getResolvedAsset, returning the unconverted Response.
     */
    @GET( "/asset/{id}/resolved" ) Response _getResolvedAsset
            (
                    @Path( "id" )           String       id,
                    @Query( "targetDevice" ) String      targetPlatform,
                    @Query( "thumbnailSize" ) String     thumbnailSize,
                    @Query( "useCdn" )      String       useCdn
            );
}
