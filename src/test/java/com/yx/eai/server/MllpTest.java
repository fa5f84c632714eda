/*
 * Runs a one-connection TCP listener on a background thread and a YxeaiServer whose MLLP outputs
 * target it, a closed port, or nothing yet. The listener splits the received bytes into frames
 * that end in 0x1c 0x0d and queues them. Tests drop .hl7 files into the input folders and compare
 * each queued frame with 0x0b, the UTF-8 message and 0x1c 0x0d. They also check the error row of
 * the unreachable output, the reply to AddNewElement and the validation of configuration. The
 * listener is bound before the schema is built because its port goes into the mllp flow, and it is
 * closed after the server.
 */
package com.yx.eai.server;

import static com.yx.eai.server.Flows.fileInput;
import static com.yx.eai.server.Flows.flow;
import static com.yx.eai.server.Flows.map;
import static com.yx.eai.server.Flows.processor;
import static com.yx.eai.server.Flows.with;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 23: MLLPOutputWorker frames each message 0x0b ... 0x1c 0x0d on a TCP connection.
 */
public class MllpTest {
	@TempDir
	static Path dir;
	/**
	 * Bound to port 0 so the system picks a free port, which is read back with getLocalPort.
	 */
	static ServerSocket listener;
	/**
	 * Filled by the reader thread and drained by the tests. poll with a timeout waits for the next
	 * frame.
	 */
	static final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
	static YxeaiServer server;

	@BeforeAll
	static void start() throws Exception {
		listener = new ServerSocket(0);
		// Accepts a single connection, so frames sent on any later connection would never be read.
		Thread reader = new Thread(() -> {
			try (Socket socket = listener.accept(); InputStream in = socket.getInputStream()) {
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				int b;
				// Reads byte by byte and cuts a frame when the last two bytes are 0x1c 0x0d. For
				// example, 0b 'M' 'S' 'H' 1c 0d becomes one frame that keeps its leading 0x0b. A
				// 0x1c not followed by 0x0d stays inside the frame.
				while ((b = in.read()) >= 0) {
					frame.write(b);
					byte[] bytes = frame.toByteArray();
					if (bytes.length >= 2 && bytes[bytes.length - 2] == 0x1c && bytes[bytes.length - 1] == 0x0d) {
						frames.add(bytes);
						frame.reset();
					}
				}
			} catch (Exception e) {
				// the listener is closed at the end
			}
		});
		// A daemon thread, so a reader still blocked in accept or read does not keep the JVM
		// alive.
		reader.setDaemon(true);
		reader.start();
		Path base = dir.resolve("server");
		// mllp sends to the listener. down sends to a free port with no listener, with one retry
		// and putInErrorAfterMaxTry. added is not running and is the parent used for
		// AddNewElement.
		server = new YxeaiServer(base, Flows.schema(
				flow("mllp", true, fileInput("mllp-in", base.resolve("in"), "*.hl7"), map(),
						processor("mllp-fp", mllpOutput("mllp-out", Integer.toString(listener.getLocalPort())))),
				flow("down", true, fileInput("down-in", base.resolve("down-in"), "*.hl7"), map(), processor("down-fp", with(
						mllpOutput("down-out", Integer.toString(YxeaiServer.freePort())), "commonOutputOptions",
						map("numberRetry", 1, "timeBetwenRetry", 100, "putInErrorAfterMaxTry", true, "timeAfterMaxError", 100)))),
				flow("added", false, fileInput("added-in", base.resolve("added-in"), "*.hl7"), map(),
						processor("added-fp", mllpOutput("added-out", "2575")))));
		server.path("in");
		server.path("down-in");
		server.start();
	}

	static Map<String, Object> mllpOutput(String id, String port) {
		return map("@class", "com.yx.eai.server.ioworker.out.MLLPOutputWorker", "id", id, "serverAddress", "localhost", "portAddress", port,
				"modeComponent", "OK");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		listener.close();
	}

	@Test
	void eachMessageIsFramedOnTheConnection() throws Exception {
		// Each file's frame is awaited before the next file is written, so the frames are matched
		// one message at a time. A poll that times out returns null, and assertArrayEquals then
		// fails.
		for (String name : new String[] { "first", "second" }) {
			String message = "MSH|^~\\&|YXEAI|" + name;
			Files.writeString(server.dir.resolve("in").resolve(name + ".hl7"), message);
			byte[] frame = frames.poll(30, TimeUnit.SECONDS);
			ByteArrayOutputStream expected = new ByteArrayOutputStream();
			expected.write(0x0b);
			expected.write(message.getBytes(StandardCharsets.UTF_8));
			expected.write(new byte[] { 0x1c, 0x0d });
			assertArrayEquals(expected.toByteArray(), frame);
		}
	}

	@Test
	void aListenerThatIsDownLeavesTheMessageInError() throws Exception {
		Files.writeString(server.dir.resolve("down-in/lost.hl7"), "MSH|lost");
		// The closed port should leave STATUS 99 and a "Connection refused" error on the down-fp
		// row.
		Map<String, Object> row = server.awaitRow("SELECT * FROM YXEAI.HISTORIQUEFILE WHERE NOEUD_TRAITEMENT = 'down-fp'",
				r -> r.get("ERROR_MESSAGE") != null);
		assertEquals(99, row.get("STATUS"));
		assertTrue(((String) row.get("ERROR_MESSAGE")).contains("Connection refused"), (String) row.get("ERROR_MESSAGE"));
	}

	@Test
	void anOutputAddedWithAFileNameGeneratorKeepsItsRetryOptions() throws Exception {
		// Adds an MLLP output under added-fp with typeFileGenerator "1" and retry options. The
		// reply must name the UniqueFilename generator and keep numberRetry 5 and
		// putInErrorAfterMaxTry.
		JsonNode added = server.client().call("AddNewElement", "added-fp", YxeaiServer.JSON.writeValueAsString(map("__type", "MLLPOutputWorker",
				"idFather", "added-fp", "serverAddress", "localhost", "portAddress", "2575", "typeFileGenerator", "1", "uniqueFilename", "all.hl7",
				"commonOutputOptions", map("numberRetry", 5, "timeBetwenRetry", 200, "putInErrorAfterMaxTry", true, "timeAfterMaxError", 300))));
		assertEquals("UniqueFilename", added.path("typeFileGenerator").asText());
		assertEquals(5, added.path("commonOutputOptions").path("numberRetry").asInt());
		assertTrue(added.path("commonOutputOptions").path("putInErrorAfterMaxTry").asBoolean());
	}

	@Test
	void testConfigurationChecksAddressAndPort() throws Exception {
		YxeaiServer.Client client = server.client();
		// ok is expected for port 2575, where this test runs no listener, and nok with the details
		// message for the non-numeric port.
		assertEquals("ok", client.testConfiguration("mllp-out", mllpOutput("mllp-out", "2575")).path("status").asText());
		JsonNode result = client.testConfiguration("mllp-out", mllpOutput("mllp-out", "port"));
		assertEquals("nok", result.path("status").asText());
		assertEquals("Port du serveur doit être un numerique", result.path("details").asText());
	}
}
