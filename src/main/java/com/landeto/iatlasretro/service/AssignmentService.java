/*
 * Declares the Retrofit client for assignments. GETs on /assignment list assignments in a date
 * range or by id, GETs on /assignment/{id} fetch one assignment with student data, and a PUT
 * updates one assignment. Each listing or lookup has a blocking form that returns the converted
 * model, a Callback form, and an underscore-prefixed debug form that returns the raw Response. The
 * start and end strings are sent together with the pattern passed as dateformat.
 */
package com.landeto.iatlasretro.service;

import com.landeto.mobileiatlasvos.service.iatlas.AssignmentStudentVO;
import com.landeto.mobileiatlasvos.service.iatlas.AssignmentVO;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Service to retrieve and update assignments in iATLAS
 */
public interface AssignmentService
{
    /**
     * The dateformat parameter is the date format's pattern text. The id array becomes one
     * repeated "id" parameter per element.
     */
    @GET( "/assignment" ) List<AssignmentVO> getAssignments
            (
                    @Query( "start" )           String              startDateString,
                    @Query( "end" )             String              endDateString,
                    @Query( "dateformat" )      String              dateFormat,
                    @Query( "thumbnailSize" )   String              thumbnailSize,
                    @Query( "id" )              String[]            assignmentIds
            );

    /**
     * Asynchronous form of getAssignments; the Callback receives the converted list.
     */
    @GET( "/assignment" ) void getAssignments
            (
                    @Query( "start" )           String              startDateString,
                    @Query( "end" )             String              endDateString,
                    @Query( "dateformat" )      String              dateFormat,
                    @Query( "thumbnailSize" )   String              thumbnailSize,
                    @Query( "id" )              String[]            assignmentIds,
                    Callback<List<AssignmentVO>>                    cb
            );

    /**
     * Blocking lookup of one assignment; unlike the listing, it returns an AssignmentStudentVO.
     */
    @GET( "/assignment/{id}") AssignmentStudentVO getAssignmentById
            (
                    @Path( "id" )               String              assignmentId,
                    @Query( "dateformat" )      String              dateFormat,
                    @Query( "thumbnailSize" )   String              thumbnailSize
            );

    /**
     * This overload delivers its result through the Callback.
     */
    @GET( "/assignment/{id}") void getAssignmentById
            (
                    @Path( "id" )               String              assignmentId,
                    @Query( "dateformat" )      String              dateFormat,
                    @Query( "thumbnailSize" )   String              thumbnailSize,
                    Callback<AssignmentStudentVO>                   cb
            );

    /**
     * This path has a leading slash, like the other endpoints here. The map is sent as the
     * request body through the configured converter.
     */
    @PUT( "/assignment/{assignmentId}" ) Response updateAssignment
            (
                    @Path( "assignmentId" ) String              assignmentId,
                    @Body                   Map<String, String>  bodyMap
            );

    // --------------------------------------------- Debug APIs --------------------------------------------------------

    @GET( "/assignment" ) Response _getAssignments
            (
                    @Query( "start" )           String              startDateString,
                    @Query( "end" )             String              endDateString,
                    @Query( "dateformat" )      String              dateFormat,
                    @Query( "thumbnailSize" )   String              thumbnailSize,
                    @Query( "id" )              String[]            assignmentId
            );

    /**
     * Debug form of getAssignmentById; its assignment argument fills the id path segment, and the
     * body comes back unconverted.
     */
    @GET( "/assignment/{id}") Response _getAssignmentById
            (
                    @Path( "id" )               String              assignment,
                    @Query( "dateformat" )      String              dateFormat,
                    @Query( "thumbnailSize" )   String              thumbnailSize
            );
}
