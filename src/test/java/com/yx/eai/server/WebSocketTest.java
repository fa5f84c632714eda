/*
 * Drives the running server through its WebSocket functions, with every test working against one
 * server started once. The schema holds four flows. ws is a file input feeding two processors: one
 * writes to out, and one has a script returning 1 whose history row ends in error. idle is not
 * started and serves the configuration and save tests. broken polls a folder never created, so it
 * errs at each poll. doomed is deleted while running. Tests share this state in any order, so each
 * uses its own file names and mostly reads answers through a fresh client. processOneFile pushes
 * one file through ws and waits for its history row.
 */
package com.yx.eai.server;

import static com.yx.eai.server.Flows.fileInput;
import static com.yx.eai.server.Flows.fileOutput;
import static com.yx.eai.server.Flows.flow;
import static com.yx.eai.server.Flows.map;
import static com.yx.eai.server.Flows.processor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.yx.eai.commons.Utils;

import java.nio.file.Files;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Base64;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 25-38: every WebSocket function sent from a client to the running server.
 */
public class WebSocketTest {
	@TempDir
	static Path dir;
	static YxeaiServer server;
	/**
	 * Set by start, then used by processOneFile and the tests that drop or await files in ws.
	 */
	static Path in;
	static Path out;

	@BeforeAll
	static void start() throws Exception {
		Path base = dir.resolve("server");
		server = new YxeaiServer(base, Flows.schema(
				flow("ws", true, fileInput("ws-in", base.resolve("in"), "*.txt"), map(),
						processor("ws-fp", fileOutput("ws-out", base.resolve("out"), "OK")),
						processor("ws-error", fileOutput("ws-error-out", base.resolve("error-out"), "OK"), "return 1;")),
				flow("idle", false, fileInput("idle-in", base.resolve("idle-in"), "*.csv"), map(),
						processor("idle-fp", fileOutput("idle-out", base.resolve("out"), "OK"))),
				flow("broken", true, fileInput("broken-in", base.resolve("missing"), "*"), map()),
				flow("doomed", true, fileInput("doomed-in", base.resolve("doomed-in"), "*.txt"), map())));
		in = server.path("in");
		// Every polled folder except missing is created before start; broken-in's folder is left
		// absent so that input fails at each poll.
		server.path("doomed-in");
		out = server.path("out");
		server.path("idle-in");
		server.start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/** Drops a file in the ws flow and returns the id of its input history row, once SENDED. */
	static long processOneFile(String name, String content) throws Exception {
		// File names must be unique across tests: the history row is found by original file name,
		// and a reused name would match an earlier row.
		Files.writeString(in.resolve(name), content);
		YxeaiServer.awaitFile(out.resolve(name));
		// The row is awaited until PHASE reads as Integer 3; the ID read back as Long is the input
		// row's key, which ProcessGetFile and ProcessRepriseFile take.
		return (Long) server.awaitRow("SELECT * FROM YXEAI.HISTORIQUEFILE WHERE NOEUD_TRAITEMENT = 'ws-in' AND FILENAME_ORIGINAL = '" + name + "'",
				row -> row.get("PHASE").equals(3)).get("ID");
	}

	@Test
	void testFunctionAndUnknownFunctionsAreOnlyLogged() throws Exception {
		YxeaiServer.Client client = server.client();
		// The ThreadStatus round trip gives the server time to answer TestFunction, were it to,
		// before all is searched for such a reply.
		client.send("TestFunction", "x", "ping from test");
		client.threadStatus("ws-thread");
		assertFalse(client.all.stream().anyMatch(message -> message.path("function").asText().equals("TestFunction")));
		assertTrue(server.log().contains("ping from test"));
		// after an unknown function the client still gets the broadcasts
		client.send("NoSuchFunction", "x", "");
		processOneFile("after-unknown.txt", "still broadcast");
		// The EventEAI broadcast naming the new file proves this socket still works after the
		// unknown function.
		client.await("EventEAI", message -> message.path("value").asText().contains("after-unknown.txt"));
	}

	@Test
	void processSchemaShowsTheFlowsWithType() throws Exception {
		JsonNode schema = server.client().call("ProcessSchema", "", "");
		// The flows file is written with @class keys; over the socket the type must show as __type
		// only.
		assertEquals("com.yx.eai.server.types.FlowsSchema", schema.path("__type").asText());
		assertEquals("ws-in", schema.path("flows").path(0).path("threadWorker").path("inputWorker").path("id").asText());
		assertFalse(schema.toString().contains("@class"));
	}

	@Test
	void getProcessorAnswersTheElementOrNothing() throws Exception {
		YxeaiServer.Client client = server.client();
		JsonNode output = client.call("ProcessGetProcessor", "ws-out", "");
		assertEquals("com.yx.eai.server.ioworker.out.FileOutputWorker", output.path("__type").asText());
		assertEquals(out.toString(), output.path("dir").asText());
		client.send("ProcessGetProcessor", "no-such-id", "");
		// An unknown id still gets an answer, with an empty value, so await here would time out if
		// the server stayed silent.
		assertEquals("", client.await("ProcessGetProcessor").path("value").asText());
	}

	@Test
	void aFlowBuiltOverTheWebSocketRunsWithoutRestart() throws Exception {
		YxeaiServer.Client client = server.client();
		Path newIn = server.path("new-in");
		Path newOut = server.path("new-out");
		// Elements are added parent first: flow, then input under its thread worker, processor
		// under the flow, output under the processor; each returned id becomes the next idFather.
		JsonNode flow = client.call("AddNewElement", "", "{\"__type\":\"FlowExecutor\"}");
		String flowId = flow.path("id").asText();
		String threadId = flow.path("threadWorker").path("id").asText();
		JsonNode input = client.call("AddNewElement", threadId, YxeaiServer.JSON.writeValueAsString(map("__type", "FileInputWorker",
				"idFather", threadId, "dir", newIn.toString(), "filter", "*.dat", "extensionOk", "", "removeFileReaded", true)));
		assertEquals(newIn.toString(), input.path("dir").asText());
		String processorId = client.call("AddNewElement", flowId, "{\"__type\":\"FlowProcessor\",\"idFather\":\"" + flowId + "\"}")
				.path("id").asText();
		JsonNode output = client.call("AddNewElement", processorId, YxeaiServer.JSON.writeValueAsString(map("__type", "FileOutputWorker",
				"idFather", processorId, "dir", newOut.toString())));
		// A new output starts DISABLE, which is why SaveFunction sets it to OK below before any
		// file is sent.
		assertEquals("DISABLE", output.path("modeComponent").asText());
		String outputId = output.path("id").asText();
		// Both ids in flows.json show that AddNewElement rewrote the file while the server kept
		// running.
		String flowsFile = Files.readString(server.dir.resolve("flows.json"));
		assertTrue(flowsFile.contains(flowId) && flowsFile.contains(outputId), flowsFile);
		assertTrue(client.call("ProcessSchema", "", "").toString().contains(processorId));

		JsonNode saved = client.call("SaveFunction", outputId, YxeaiServer.JSON.writeValueAsString(map("__type",
				"com.yx.eai.server.ioworker.out.FileOutputWorker", "id", outputId, "idFather", processorId, "dir", newOut.toString(),
				"modeComponent", "OK")));
		assertEquals("OK", saved.path("modeComponent").asText());
		// a new flow polls every 60000 s: poll every second
		client.call("SaveFunction", flowId, "{\"settings\":{\"threadFrequenceInSeconde\":1}}");
		client.send("ThreadAction", threadId, "start");
		// The ThreadStatus answer "true" confirms the start took effect before the file is
		// dropped.
		assertEquals("true", client.threadStatus(threadId));
		Files.writeString(newIn.resolve("new.dat"), "built over the socket");
		assertEquals("built over the socket", Files.readString(YxeaiServer.awaitFile(newOut.resolve("new.dat"))));

		client.send("ThreadAction", threadId, "stop");
		assertEquals("false", client.threadStatus(threadId));
		// The processor is deleted before its flow; each DeleteElement answer echoes the deleted
		// id.
		client.send("DeleteElement", processorId, "");
		assertEquals(processorId, client.await("DeleteElement").path("value").asText());
		client.send("DeleteElement", flowId, "");
		assertEquals(flowId, client.await("DeleteElement").path("value").asText());
		flowsFile = Files.readString(server.dir.resolve("flows.json"));
		// After both deletes neither id may remain in the rewritten flows file.
		assertFalse(flowsFile.contains(flowId) || flowsFile.contains(processorId), flowsFile);
	}

	@Test
	void aRunningFlowThatIsDeletedStopsItsThread() throws Exception {
		YxeaiServer.Client client = server.client();
		// doomed is deleted while its thread runs; the thread may stop only after the answer, so
		// its status is polled.
		client.send("DeleteElement", "doomed", "");
		assertEquals("doomed", client.await("DeleteElement").path("value").asText());
		String status = client.threadStatus("doomed-thread");
		// Up to 20 more tries 300 ms apart, about 6 s, before the last status is asserted.
		for (int i = 0; i < 20 && !status.equals("false"); i++) {
			Thread.sleep(300);
			status = client.threadStatus("doomed-thread");
		}
		assertEquals("false", status);
	}

	@Test
	void addNewElementIgnoresAnUnknownType() throws Exception {
		YxeaiServer.Client client = server.client();
		String before = Files.readString(server.dir.resolve("flows.json"));
		// An unknown type must bring no AddNewElement answer and leave flows.json byte for byte as
		// before; ThreadStatus again serves as the round trip.
		client.send("AddNewElement", "", "{\"__type\":\"NoSuchWorker\"}");
		client.threadStatus("ws-thread");
		assertFalse(client.all.stream().anyMatch(message -> message.path("function").asText().equals("AddNewElement")));
		assertEquals(before, Files.readString(server.dir.resolve("flows.json")));
	}

	@Test
	void saveFunctionRewritesTheFlowsFileAndBroadcasts() throws Exception {
		YxeaiServer.Client client = server.client();
		YxeaiServer.Client other = server.client();
		client.send("SaveFunction", "idle", "{\"userName\":\"renamed idle\",\"userDescription\":\"saved by test\"}");
		// The answer reaches a second client too, so SaveFunction is broadcast, not only sent
		// back; value parses the JSON text it carries.
		JsonNode broadcast = other.value(other.await("SaveFunction"));
		assertEquals("renamed idle", broadcast.path("userName").asText());
		assertTrue(Files.readString(server.dir.resolve("flows.json")).contains("saved by test"));
		// a flows file that cannot be written is told to the clients
		Path flows = server.dir.resolve("flows.json");
		String saved = Files.readString(flows);
		// A directory in place of flows.json makes its rewrite fail, and the AppException sent
		// must name the file.
		Files.delete(flows);
		Files.createDirectory(flows);
		client.send("SaveFunction", "idle", "{\"userName\":\"not saved\"}");
		assertTrue(client.await("AppException").path("value").asText().contains("flows.json"));
		// The file is put back because later tests read and rewrite it.
		Files.delete(flows);
		Files.writeString(flows, saved);
	}

	@Test
	void testConfigurationListsInputFilesAndChecksOutputFolders() throws Exception {
		YxeaiServer.Client client = server.client();
		Files.writeString(server.dir.resolve("idle-in/a.csv"), "a");
		Files.writeString(server.dir.resolve("idle-in/b.csv"), "b");
		Files.writeString(server.dir.resolve("idle-in/c.txt"), "c");
		// Two of the three files match *.csv, so nbfile is 2; c.txt shows the filter is applied.
		JsonNode result = client.testConfiguration("idle-in", fileInput("idle-in", server.dir.resolve("idle-in"), "*.csv"));
		assertEquals("ok", result.path("status").asText());
		assertEquals("2", result.path("nbfile").asText());
		// An output configuration naming a folder that does not exist answers nok with the details
		// "Dossier inexistant".
		result = client.testConfiguration("idle-out", fileOutput("idle-out", server.dir.resolve("no-such-folder"), "OK"));
		assertEquals("nok", result.path("status").asText());
		assertEquals("Dossier inexistant", result.path("details").asText());
	}

	@Test
	void threadActionStopsAndStartsAFlow() throws Exception {
		YxeaiServer.Client client = server.client();
		client.send("ThreadAction", "ws-thread", "stop");
		assertEquals("false", client.threadStatus("ws-thread"));
		Files.writeString(in.resolve("while-stopped.txt"), "waits");
		// The file still being in in after 2.5 s shows the stopped thread no longer polls; after
		// start it must reach out.
		Thread.sleep(2500);
		assertTrue(Files.exists(in.resolve("while-stopped.txt")));
		client.send("ThreadAction", "ws-thread", "start");
		assertEquals("true", client.threadStatus("ws-thread"));
		YxeaiServer.awaitFile(out.resolve("while-stopped.txt"));
	}

	@Test
	void currentErrorsAndCountersAreSent() throws Exception {
		processOneFile("counted.txt", "count me");
		YxeaiServer.Client client = server.client();
		// the input of the broken flow fails at each poll, the first one after start included
		JsonNode errors = client.currentErrors("broken-in");
		assertTrue(errors.toString().contains("Could not list the contents"), errors.toString());
		// InitDataClient makes the server push both ListCurrentError and InitNoeudCpt to this
		// client, each with a JSON text value.
		client.send("InitDataClient", "", "");
		assertTrue(client.value(client.await("ListCurrentError")).toString().contains("broken-in"));
		JsonNode counters = client.value(client.await("InitNoeudCpt"));
		boolean found = false;
		// Some counter must have id ws-out, status 0 and a value of at least 1, which counted.txt
		// ensures.
		for (JsonNode counter : counters) {
			found |= counter.path("id").asText().equals("ws-out") && counter.path("status").asInt() == 0 && counter.path("value").asInt() >= 1;
		}
		assertTrue(found, counters.toString());
	}

	@Test
	void monitorElementsSelectsHistoryRows() throws Exception {
		processOneFile("monitored.txt", "monitor me");
		// Rows of ws-fp with status 0 and phase 3, at most 100; doSelectCount asks for sqlCount,
		// which equals the row count while fewer than 100 match.
		JsonNode data = server.client().call("MonitorElements", "", YxeaiServer.JSON.writeValueAsString(map("__type",
				"com.yx.eai.server.types.CriteriaSearch", "idComponent", "ws-fp", "intStatus", new int[] { 0 }, "intPhases", new int[] { 3 },
				"sqlLimit", 100, "doSelectCount", true)));
		assertTrue(data.path("files").size() >= 1);
		assertEquals(data.path("files").size(), data.path("sqlCount").asInt());
		for (JsonNode file : data.path("files")) {
			assertEquals("ws-fp", file.path("noeudTraitement").asText());
			assertEquals("SENDED", file.path("phaseEAIMessage").asText());
		}
		// With offset 1 and no sqlLimit exactly one row comes back; get, unlike path, needs the
		// sqlCount field present, and textValue is null for any non-text node such as JSON null.
		JsonNode last = server.client().call("MonitorElements", "", YxeaiServer.JSON.writeValueAsString(map("__type",
				"com.yx.eai.server.types.CriteriaSearch", "idComponent", "ws-in", "sqlOffset", 1)));
		assertEquals(1, last.path("files").size());
		assertNull(last.get("sqlCount").textValue());
	}

	@Test
	void historyDetailGivesTheGzippedErrorOfAFailedMessage() throws Exception {
		processOneFile("fails.txt", "fails in ws-error");
		// The ws-error row reaches STATUS 99 with an error message; the detail value is Base64 of
		// compressed text that decompresses to "1", the value the script returned.
		Long id = (Long) server.awaitRow("SELECT * FROM YXEAI.HISTORIQUEFILE WHERE NOEUD_TRAITEMENT = 'ws-error'",
				row -> row.get("STATUS").equals(99) && row.get("ERROR_MESSAGE") != null).get("ID");
		YxeaiServer.Client client = server.client();
		client.send("HistoriqueMessageGetDetail", "", "{\"id\":\"" + id + "\"}");
		String detail = Utils.decompress(Base64.getDecoder().decode(client.await("HistoriqueMessageGetDetail").path("value").asText()));
		assertEquals("1", detail);
	}

	@Test
	void getFileSendsTheStoredFile() throws Exception {
		long id = processOneFile("stored.txt", "stored content");
		YxeaiServer.Client client = server.client();
		// ProcessGetFile takes a history ID: status "0" with name and Base64 content, and status
		// "1" for an unknown ID such as 999999.
		JsonNode file = client.call("ProcessGetFile", "", Long.toString(id));
		assertEquals("0", file.path("status").asText());
		assertEquals("stored.txt", file.path("filename").asText());
		assertEquals("stored content", new String(Base64.getDecoder().decode(file.path("filecontent").asText())));
		assertEquals("1", client.call("ProcessGetFile", "", "999999").path("status").asText());
		// FILENAME_TEMP names the stored copy under store; deleting it makes the same request
		// answer status 1 with a message.
		String stored = (String) server.sql("SELECT FILENAME_TEMP FROM YXEAI.HISTORIQUEFILE WHERE ID = " + id).get(0).get("FILENAME_TEMP");
		Files.delete(server.dir.resolve("store").resolve(stored));
		file = client.call("ProcessGetFile", "", Long.toString(id));
		assertEquals("1", file.path("status").asText());
		assertTrue(file.path("message").asText().contains("fichier non trouvé"));
	}

	@Test
	void repriseFileProcessesAMessageAgain() throws Exception {
		// Reprise of the ws-fp row writes out again and adds a row whose ID_CORRELATION is the
		// original ID, awaited until phase 3.
		processOneFile("again.txt", "once more");
		Long id = (Long) server.awaitRow("SELECT * FROM YXEAI.HISTORIQUEFILE WHERE NOEUD_TRAITEMENT = 'ws-fp' AND FILENAME_ORIGINAL = 'again.txt'",
				row -> row.get("PHASE").equals(3)).get("ID");
		// The earlier output is deleted first so awaitFile sees the new write.
		Files.delete(out.resolve("again.txt"));
		server.client().send("ProcessRepriseFile", "", "[" + id + "]");
		assertEquals("once more", Files.readString(YxeaiServer.awaitFile(out.resolve("again.txt"))));
		server.awaitRow("SELECT * FROM YXEAI.HISTORIQUEFILE WHERE ID_CORRELATION = " + id, row -> row.get("PHASE").equals(3));
		// an input's row: its stored file is read again, then deleted and no longer held open
		long inputId = processOneFile("again-in.txt", "input once more");
		Files.delete(out.resolve("again-in.txt"));
		server.client().send("ProcessRepriseFile", "", "[" + inputId + "]");
		assertEquals("input once more", Files.readString(YxeaiServer.awaitFile(out.resolve("again-in.txt"))));
		String stored = (String) server.sql("SELECT FILENAME_TEMP FROM YXEAI.HISTORIQUEFILE WHERE ID = " + inputId).get(0).get("FILENAME_TEMP");
		Path storedFile = server.dir.resolve("store").resolve(stored);
		// The stored input file is awaited for removal, up to 50 tries of 200 ms, about 10 s.
		for (int i = 0; i < 50 && Files.exists(storedFile); i++) {
			Thread.sleep(200);
		}
		assertFalse(Files.exists(storedFile));
		// /proc/pid/fd lists the server process's open descriptors on Linux; none may link to the
		// stored file.
		try (Stream<Path> fds = Files.list(Path.of("/proc/" + server.process.pid() + "/fd"))) {
			assertFalse(fds.map(WebSocketTest::linkTarget).anyMatch(target -> target.contains(stored)));
		}
	}

	/**
	 * A descriptor closed between listing and reading gives an empty target instead of failing the
	 * stream.
	 */
	static String linkTarget(Path link) {
		try {
			return Files.readSymbolicLink(link).toString();
		} catch (IOException e) {
			return "";
		}
	}

	@Test
	void testProcessorsRunScriptsOnAGivenMessage() throws Exception {
		YxeaiServer.Client client = server.client();
		Base64.Encoder base64 = Base64.getEncoder();
		// The message and the processor JSON both travel Base64-encoded inside the value.
		String upper = "{\"__type\":\"com.yx.eai.server.core.processors.JavaProcessor\",\"id\":\"t1\",\"name\":\"upper\","
				+ "\"content\":\"return message.toUpperCase();\"}";
		JsonNode result = client.call("ProcessTestProcessor", "", YxeaiServer.JSON.writeValueAsString(
				map("message", base64.encodeToString("abc".getBytes()), "processor", base64.encodeToString(upper.getBytes()))));
		assertEquals("OK", result.path("status").asText());
		assertEquals("ABC", new String(Base64.getDecoder().decode(result.path("message").asText())));
		// Processors runs its list in order: "abc" becomes "ABC" after upper, then "ABCABC" after
		// twice.
		String chain = "{\"__type\":\"com.yx.eai.server.core.processors.Processors\",\"id\":\"c\",\"listProcessor\":[" + upper
				+ ",{\"__type\":\"com.yx.eai.server.core.processors.JavaProcessor\",\"id\":\"t2\",\"name\":\"twice\","
				+ "\"content\":\"return message + message;\"}]}";
		result = client.call("ProcessTestProcessors", "", YxeaiServer.JSON.writeValueAsString(
				map("message", base64.encodeToString("abc".getBytes()), "processors", base64.encodeToString(chain.getBytes()))));
		assertEquals("OK", result.path("status").asText());
		assertEquals("ABCABC", new String(Base64.getDecoder().decode(result.path("message").asText())));
	}
}
