/*
 * Checks the HTTP method and URL Retrofit builds from the iAtlas service interfaces' annotations,
 * without touching the network. The adapter's client is a lambda that records every Request and
 * answers each with status 200 and a null body. The test calls four service methods in turn, then
 * matches each recorded request by its position.
 */
package com.landeto.iatlasretro.service;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.RestAdapter;
import retrofit.client.Request;
import retrofit.client.Response;

/** The iAtlas services' requests, as Retrofit builds them from the annotations. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRequestsTest {
    /**
     * Filled in call order, so index 0 to 3 correspond to the four calls in the test.
     */
    private final List<Request> sent = new ArrayList<>();
    private final RestAdapter adapter = new RestAdapter.Builder().setEndpoint("http://iatlas")
            .setClient(request -> {
                sent.add(request);
                // Replies 200 with an empty reason, no headers and a null body for whatever
                // request arrives.
                return new Response(request.getUrl(), 200, "", Collections.emptyList(), null);
            }).build();

    @Test
    public void requestsCarryTheirIdsAndTheDatePattern() {
        // Each map entry becomes a query parameter, giving ?include=text.
        adapter.create(StudentTaskService.class)._getStudentTaskById("t1", Collections.singletonMap("include", "text"));
        adapter.create(StudentTaskService.class).updateStudentTaskText(Collections.singletonMap("text", "Granite"), "t1");
        // The two include values come out as a repeated include parameter, in argument order.
        adapter.create(SyllabusService.class)._getSyllabus("s1", "units", "lessons");
        // The null final argument is left out of the query string, so only dateformat appears.
        adapter.create(AssignmentService.class)._getAssignmentById("a1", "yyyy-MM-dd", null);

        assertEquals("http://iatlas/studentTask/t1?include=text", sent.get(0).getUrl());
        assertEquals("PUT http://iatlas/studentTask/t1/text", sent.get(1).getMethod() + " " + sent.get(1).getUrl());
        assertEquals("http://iatlas/syllabus/s1?include=units&include=lessons", sent.get(2).getUrl());
        assertEquals("http://iatlas/assignment/a1?dateformat=yyyy-MM-dd", sent.get(3).getUrl());
    }
}
