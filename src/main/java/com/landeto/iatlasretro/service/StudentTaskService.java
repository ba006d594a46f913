/*
 * Declares Retrofit 1 endpoints for student tasks: listing with query filters, fetching one task
 * by id, and replacing a task's text or submission with PUT. Most calls have an async Callback
 * form and a blocking form, and the underscore-prefixed ones return the raw Response.
 */
package com.landeto.iatlasretro.service;

import com.landeto.mobileiatlasvos.service.iatlas.StudentTaskVO;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.QueryMap;

public interface StudentTaskService {

	/**
	 * Each map entry becomes one query parameter, so a two-entry map adds two parameters to
	 * /studentTask.
	 */
	@GET("/studentTask")
	void getStudentTask(
			@QueryMap Map<String, String> filters,
			Callback<StudentTaskVO> callback);
	
	@GET("/studentTask")
	List<StudentTaskVO> getStudentTask(
			@QueryMap Map<String, String> filters);

	@GET("/studentTask")
	Response _getStudentTask(
			@QueryMap Map<String, String> filters);
	
	@GET("/studentTask/{taskId}")
	void getStudentTaskById(
			@Path("taskId") String taskId, @QueryMap Map<String, String> queryParams,
			Callback<StudentTaskVO> callback);

	@GET("/studentTask/{taskId}")
	StudentTaskVO getStudentTaskById(
			@Path("taskId") String taskId, @QueryMap Map<String, String> queryParams);

	@GET("/studentTask/{taskId}")
	Response _getStudentTaskById(
			@Path("taskId") String taskId, @QueryMap Map<String, String> queryParams);
	
	/**
	 * The map is serialized by the adapter's converter as the request body; argument order does
	 * not matter because each one is matched by its annotation.
	 */
	@PUT("/studentTask/{taskId}/text")
	Response updateStudentTaskText(@Body Map<String, String> text, @Path("taskId")String taskId);
	
	@PUT("/studentTask/{taskId}/text")
	void updateStudentTaskText(@Body Map<String, String> text, @Path("taskId")String taskId,
			Callback<Response> callback);

	/**
	 * Same body shape as the text update, sent to the submission sub-path instead.
	 */
	@PUT("/studentTask/{taskId}/submission")
	void updateStudentTaskSubmission(@Body Map<String, String> text, @Path("taskId")String taskId,
			Callback<Response> callback);
	
	@PUT("/studentTask/{taskId}/submission")
	Response updateStudentTaskSubmission(@Body Map<String, String> text, @Path("taskId")String taskId);
}
