/*
 * Declares the Retrofit client for /lesson/{lessonId}. It returns a LessonVO either directly or
 * through a Callback, and has a debug form that returns the raw Response.
 */
package com.landeto.iatlasretro.service;

import com.landeto.mobileiatlasvos.service.iatlas.LessonVO;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public interface LessonService
{
    /**
     * Blocking call that runs on the calling thread, so it must not be made from the Android main
     * thread.
     */
    @GET( "/lesson/{lessonId}" ) LessonVO getLesson
            (
                    @Path( "lessonId" )      String  lessonId,
                    @Query( "thumbnailSize" ) String thumbnailSize
            );

    /**
     * Callback form; Retrofit delivers either the LessonVO or the error to the callback.
     */
    @GET( "/lesson/{lessonId}" ) void getLesson
            (
                    @Path( "lessonId" )      String  lessonId,
                    @Query( "thumbnailSize" ) String  thumbnailSize,
                    Callback<LessonVO>                callback
            );


    // --------------------------------------------- Debug APIs --------------------------------------------------------

    @GET( "/lesson/{lessonId}" ) Response _getLesson
            (
                    @Path( "lessonId" )      String  lessonId,
                    @Query( "thumbnailSize" ) String  thumbnailSize
            );
}
