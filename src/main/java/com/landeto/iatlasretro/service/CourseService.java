/*
 * Declares the Retrofit client for /course/{courseId} in blocking, Callback and raw-Response
 * forms.
 */
package com.landeto.iatlasretro.service;

import com.landeto.mobileiatlasvos.service.iatlas.CourseVO;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public interface CourseService
{
    /**
     * Each include value becomes its own include query parameter.
     */
    @GET( "/course/{courseId}" ) CourseVO getCourse
            (
                    @Path( "courseId" ) String  courseId,
                    @Query( "include" ) String... include
            );

    /**
     * Takes an array rather than varargs because the Callback must be the last parameter.
     */
    @GET( "/course/{courseId}" ) void getCourse
            (
                    @Path( "courseId" ) String  courseId,
                    @Query( "include" ) String[] include,
                    Callback<CourseVO>           callback
            );

    @GET( "/course/{courseId}" ) Response _getCourse
            (
                    @Path( "courseId" ) String  courseId,
                    @Query( "include" ) String... include
            );
}
