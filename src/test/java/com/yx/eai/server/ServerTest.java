/*
 * Starts one YxeaiServer for all tests, with two file flows. "running" upper-cases files from in/
 * into out/, and "stopped" has its running flag false. The tests check schema creation and thread
 * status, that a file in the stopped flow's folder stays put, and the full path of a file: history
 * rows, stored copy, counter and client events. They also check the init reply, the admin health
 * check, and the flows command run in a separate JVM. Since state is shared, the assertions wait
 * on predicates rather than exact counts.
 */
package com.yx.eai.server;

import static com.yx.eai.server.Flows.fileInput;
import static com.yx.eai.server.Flows.fileOutput;
import static com.yx.eai.server.Flows.flow;
import static com.yx.eai.server.Flows.map;
import static com.yx.eai.server.Flows.processor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 1-5 and 24: start, health check, shutdown, the command, a file through a flow, connect.
 */
public class ServerTest {
	@TempDir
	static Path dir;
	static YxeaiServer server;
	static Path in;
	static Path out;

	@BeforeAll
	static void start() throws Exception {
		// schema() reads dir, which JUnit sets before BeforeAll runs.
		server = new YxeaiServer(dir.resolve("server"), schema());
		in = server.path("in");
		// in and out are kept for aFileGoesThroughTheFlow. stopped-in is prepared so a test can
		// write into it.
		out = server.path("out");
		server.path("stopped-in");
		server.start();
	}

	static String schema() throws Exception {
		Path base = dir.resolve("server");
		return Flows.schema(
				flow("running", true, fileInput("running-in", base.resolve("in"), "*.txt"), map(),
						processor("running-fp", fileOutput("running-out", base.resolve("out"), "OK"), "return message.toUpperCase();")),
				flow("stopped", false, fileInput("stopped-in", base.resolve("stopped-in"), "*.txt"), map(),
						processor("stopped-fp", fileOutput("stopped-out", base.resolve("out"), "OK"))));
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void startCreatesTheSchemaAndStartsOnlyRunningFlows() throws Exception {
		// Exactly two tables are expected in schema YXEAI. The tests read HISTORIQUEFILE and
		// COMPTEUR.
		assertEquals(2, server.sql("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'YXEAI'").size());
		YxeaiServer.Client client = server.client();
		assertEquals("true", client.threadStatus("running-thread"));
		assertEquals("false", client.threadStatus("stopped-thread"));
		// After 2.5 s the file must still be there, whereas the running flow's input removes files
		// from in/.
		Files.writeString(server.dir.resolve("stopped-in/kept.txt"), "kept");
		Thread.sleep(2500);
		assertTrue(Files.exists(server.dir.resolve("stopped-in/kept.txt")));
	}

	@Test
	void aFileGoesThroughTheFlow() throws Exception {
		YxeaiServer.Client client = server.client();
		// Waits for init so the client is connected before the file is written, and the later
		// event awaits can see this file's events.
		client.await("init");
		Files.writeString(in.resolve("hello.txt"), "hello world");
		assertEquals("HELLO WORLD", Files.readString(YxeaiServer.awaitFile(out.resolve("hello.txt"))));
		assertFalse(Files.exists(in.resolve("hello.txt")));
		// The processor row of hello.txt has to reach PHASE 3 with STATUS 0.
		server.awaitRow("SELECT * FROM YXEAI.HISTORIQUEFILE WHERE NOEUD_TRAITEMENT = 'running-fp'",
				row -> row.get("PHASE").equals(3) && row.get("STATUS").equals(0) && "hello.txt".equals(row.get("FILENAME_ORIGINAL")));
		// the input's row keeps the stored copy of the file
		String stored = (String) server.awaitRow("SELECT * FROM YXEAI.HISTORIQUEFILE WHERE NOEUD_TRAITEMENT = 'running-in'",
				row -> row.get("PHASE").equals(3)).get("FILENAME_TEMP");
		assertEquals("hello world", Files.readString(server.dir.resolve("store").resolve(stored)));
		// Waits for at least one success (STATUS 0) counted for running-out.
		server.awaitRow("SELECT * FROM YXEAI.COMPTEUR WHERE NOEUD_TRAITEMENT = 'running-out' AND STATUS = 0",
				row -> ((Integer) row.get("TOTAL")) >= 1);
		JsonNode event = client.await("EventEAI", message -> message.path("value").asText().contains("filewriteend"));
		assertEquals("running-out", event.path("id").asText());
		JsonNode count = client.await("UpdateNoeudCPT", message -> message.path("id").asText().equals("running-out"));
		assertTrue(client.value(count).has("value"));
	}

	@Test
	void connectIsAnsweredReadyToPlay() throws Exception {
		JsonNode init = server.client().await("init");
		assertEquals("Ready to play", init.path("value").asText());
	}

	@Test
	void healthCheckReportsTheTestCheck() throws Exception {
		// The health check is served on adminPort, and the check named "Test" must report healthy.
		JsonNode health = YxeaiServer.JSON.readTree(YxeaiServer.get("http://localhost:" + server.adminPort + "/healthcheck").body());
		assertTrue(health.path("Test").path("healthy").asBoolean());
	}

	@Test
	void commandListsTheFlows() throws Exception {
		Process process = YxeaiServer.java("flows", server.dir.resolve("flows.json").toString()).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe. The output
		// must describe the running flow's workers and report 2 flows.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor());
		assertTrue(output.contains("running running=true input=FileInputWorker output=FileOutputWorker"), output);
		assertTrue(output.contains("2 flow(s)"), output);
	}
}
