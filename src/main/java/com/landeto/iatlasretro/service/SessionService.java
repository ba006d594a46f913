/*
 * Declares Retrofit 1 endpoints for a session resource. Most calls come in an async form taking a
 * Callback, a blocking form returning a converted body, and an underscore-prefixed form returning
 * the raw Response. Login posts credentials as headers, while lookups and deletes address a
 * session by id or by the fixed id 0.
 */
package com.landeto.iatlasretro.service;

import com.landeto.mobileiatlasvos.service.iatlas.SessionVO;
import com.landeto.mobileiatlasvos.service.iatlas.exception.UnauthorizedException;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;

public interface SessionService {

	/**
	 * Retrofit 1 requires the Callback as the last parameter and a void return for async calls;
	 * the result is delivered to the callback instead of returned.
	 */
	@GET("/session/0")
	void getSession(Callback<SessionVO> callback);

	@GET("/session/0")
	SessionVO getSession();
	
	@GET("/session/0")
	Response _getSession();
	
	/**
	 * Username, password and the force-login flag travel as request headers, not in a body.
	 */
	@POST("/session")
	void createSession(@Header("mgh-username") String userName,
			@Header("mgh-password") String password,
			@Header("mgh-forceLogin") String forceLogin,
			Callback<Response> callback) throws UnauthorizedException;
	
	@POST("/session")
	String createSession(@Header("mgh-username") String userName,
			@Header("mgh-password") String password,
			@Header("mgh-forceLogin") String forceLogin);

	@POST("/session")
	Response _createSession(@Header("mgh-username") String userName,
			@Header("mgh-password") String password,
			@Header("mgh-forceLogin") String forceLogin);
	
	/**
	 * Posts to the same path as createSession but sends only a Cookie header and no credential
	 * headers.
	 */
	@POST("/session")
	void createSSOSession(@Header("Cookie") String cookie,
			Callback<Response> callback) throws UnauthorizedException;
   
	@GET("/session/{sessionId}")
	void getSession(@Path("sessionId")String sessionId, Callback<SessionVO> callback);

    /**
     * The id is filled into the path; the no-argument getSession() uses id 0 on the same path.
     */
    @GET("/session/{sessionId}")
	SessionVO getSession(@Path("sessionId") String sessionId);

    @GET("/session/{sessionId}")
	Response _getSession(@Path("sessionId") String sessionId);
    
    @DELETE("/session/{sessionId}")
    void deleteSession(@Path("sessionId")String sessionId, Callback<Response> callback);
    
    @DELETE("/session/{sessionId}")
    Response deleteSession(@Path("sessionId") String sessionId);
}
