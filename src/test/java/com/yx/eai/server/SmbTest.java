/*
 * Exercises the SMB input and output workers against a share whose folders the test also reaches
 * on local disk under SHARE, so it can put files on the share and read them back directly. One
 * server runs two flows. smbin moves *.txt files from a share folder to a local out folder. smbout
 * reads local *.txt files, upper-cases them in a script processor and writes them to another share
 * folder. Folder names carry random UUIDs, so runs on the same share never see each other's files.
 * Every test uses the one server that start launches and stop closes.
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
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 14 and 21: SMBInputWorker and SMBOutputWorker against Debian's samba, serving
 * //localhost/eai from /tmp/yxeai-smb/share as .ci/samba sets it up.
 */
public class SmbTest {
	static final Path SHARE = Path.of("/tmp/yxeai-smb/share");
	@TempDir
	static Path dir;
	static YxeaiServer server;
	static String in;
	static String out;

	@BeforeAll
	static void start() throws Exception {
		// The share must exist before the server starts; otherwise every flow would only time out,
		// so the message points at the setup step instead.
		assertTrue(Files.isDirectory(SHARE), "no samba share: run .ci/samba");
		in = "in-" + UUID.randomUUID();
		out = "out-" + UUID.randomUUID();
		for (String folder : new String[] { in, out, in + "-listed" }) {
			// setWritable(true, false) opens each folder to all users, so the SMB login, which
			// need not be the OS user running the test, can create and delete files in it.
			Files.createDirectories(SHARE.resolve(folder)).toFile().setWritable(true, false);
		}
		Path base = dir.resolve("server");
		server = new YxeaiServer(base, Flows.schema(
				flow("smbin", true, smbInput(in + "/"), map(), processor("smbin-fp", fileOutput("smbin-out", base.resolve("out"), "OK"))),
				flow("smbout", true, fileInput("smbout-in", base.resolve("in"), "*.txt"), map(), processor("smbout-fp", smbOutput("secret"), "return message.toUpperCase();"))));
		// The local input folder polled by smbout is created before start, so that input finds it
		// from its first poll.
		server.path("in");
		server.start();
	}

	static Map<String, Object> smbInput(String folder) {
		// removeFileReaded asks the input to delete each share file once read, which
		// inputMovesSharedFilesToTheFlow checks; dir is relative to the share root and ends with a
		// slash.
		return map("@class", "com.yx.eai.server.ioworker.in.SMBInputWorker", "id", "smbin-in", "serverAddress", "localhost", "userId", "eai",
				"password", "secret", "domain", "WORKGROUP", "sharename", "eai", "dir", folder, "filter", "*.txt", "removeFileReaded", true);
	}

	static Map<String, Object> smbOutput(String password) {
		// Only the password varies between calls, so a refused login can be tested with otherwise
		// identical settings.
		return map("@class", "com.yx.eai.server.ioworker.out.SMBOutputWorker", "id", "smbout-out", "serverAddress", "localhost", "userId", "eai",
				"password", password, "domain", "WORKGROUP", "sharename", "eai", "dir", out + "/", "modeComponent", "OK");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void inputMovesSharedFilesToTheFlow() throws Exception {
		// a refused login, here in a configuration test, leaves the running input able to log in again
		Map<String, Object> refused = smbInput(in + "/");
		refused.put("password", "wrong");
		assertEquals("nok", server.client().testConfiguration("smbin-in", refused).path("status").asText());
		Files.writeString(SHARE.resolve(in).resolve("remote.txt"), "from smb");
		assertEquals("from smb", Files.readString(YxeaiServer.awaitFile(server.dir.resolve("out/remote.txt"))));
		// The removal on the share may follow the copy into out by a moment, hence the pause
		// before checking it.
		Thread.sleep(1000);
		assertFalse(Files.exists(SHARE.resolve(in).resolve("remote.txt")));
	}

	@Test
	void outputWritesTheProcessedContentToTheShare() throws Exception {
		Files.writeString(server.dir.resolve("in/local.txt"), "to smb");
		// The upper-case text shows the smbout-fp script ran before the SMB write.
		assertEquals("TO SMB", Files.readString(YxeaiServer.awaitFile(SHARE.resolve(out).resolve("local.txt"))));
	}

	@Test
	void testConfigurationAsksTheServer() throws Exception {
		// A separate folder keeps this file away from the running smbin input, which would
		// otherwise take and delete it before the listing.
		Files.writeString(SHARE.resolve(in + "-listed").resolve("listed.txt"), "listed");
		YxeaiServer.Client client = server.client();
		JsonNode result = client.testConfiguration("smbin-in", smbInput(in + "-listed/"));
		assertEquals("ok", result.path("status").asText());
		assertTrue(result.path("files").toString().contains("listed.txt"), result.toString());
		assertEquals("ok", client.testConfiguration("smbout-out", smbOutput("secret")).path("status").asText());
		JsonNode refused = client.testConfiguration("smbout-out", smbOutput("wrong"));
		assertEquals("nok", refused.path("status").asText());
		// A refused login must also report a non-empty exception text, not only the nok status.
		assertTrue(refused.path("exception").asText().length() > 0);
	}
}
