/*
 * Declares the Retrofit client for calendar data; both methods block and return the raw Response,
 * leaving parsing to the caller.
 */
package com.landeto.iatlasretro.service;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public interface CalendarService
{
    /**
     * Fetches the calendar for the date given in the path, filtered by class, course and content
     * areas; each array element becomes a repeated query parameter.
     */
    @GET("/calendar/{date}") Response getCalendarForDate
            (
                    @Path( "date" )            String                   date,
                    @Query( "class" )          String                   classId,
                    @Query( "contentAreas" )   String[]                 contentAreaIds,
                    @Query( "course" )         String                   courseId,
                    @Query( "dateformat" )     String                   dateFormat,
                    @Query( "include" )        String[]                 include
            );

    /**
     * Applies the same filters over a start-to-end range, with the dates sent alongside
     * dateformat.
     */
    @GET("/calendar") Response getCalendar
            (
                    @Query( "class" )          String                   classId,
                    @Query( "contentAreas" )   String[]                 contentAreaIds,
                    @Query( "course" )         String                   courseId,
                    @Query( "dateformat" )     String                   dateFormat,
                    @Query( "start" )          String                   startDate,
                    @Query( "end" )            String                   endDate,
                    @Query( "include" )        String[]                 include
            );
}
