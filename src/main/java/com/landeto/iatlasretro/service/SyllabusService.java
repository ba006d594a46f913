/*
 * Fetches one syllabus by id as a raw Response, in async and blocking forms.
 */
package com.landeto.iatlasretro.service;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public interface SyllabusService {

	@GET("/syllabus/{syllabusId}")
	void getSyllabus(@Path("syllabusId") String syllabusId, @Query("include") String[] includes,
			Callback<Response> callback);

	/**
	 * Retrofit repeats include once per element: {"chapters"} gives ?include=chapters, which
	 * SyllabusIncludes.chapters.name() supplies.
	 */
	@GET("/syllabus/{syllabusId}")
	Response getSyllabus(@Path("syllabusId") String syllabusId, @Query("include") String... includes);

	@GET("/syllabus/{syllabusId}")
	Response _getSyllabus(@Path("syllabusId") String syllabusId, @Query("include") String... includes);
	
}
