/*
 * Starts the server in a child JVM with an empty flow schema and posts to its admin shutdown task.
 * It then checks three things: the HTTP answer arrives, the process ends with exit code 0 within
 * 30 seconds, and its log holds the database-closing line.
 */
package com.yx.eai.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 3: POST /tasks/shutdown closes the database and ends the process with 0.
 */
public class ShutdownTest {
	@TempDir
	Path dir;

	@Test
	void shutdownTaskEndsTheProcessWithZero() throws Exception {
		try (YxeaiServer server = new YxeaiServer(dir, Flows.schema()).start()) {
			HttpResponse<String> response = HttpClient.newHttpClient().send(
					HttpRequest.newBuilder(URI.create("http://localhost:" + server.adminPort + "/tasks/shutdown"))
							.POST(HttpRequest.BodyPublishers.noBody()).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(200, response.statusCode());
			// Checked right after the 200 arrives, so the task must answer before the process
			// stops rather than dying mid-request.
			assertTrue(server.process.isAlive());
			assertTrue(server.process.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, server.process.exitValue());
			assertTrue(server.log().contains("Fermture BDD"));
		}
	}
}
