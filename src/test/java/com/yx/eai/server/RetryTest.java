/*
 * Checks a file output's retry options by putting an ordinary file where its output folder should
 * be, so every write attempt fails. Both flows use numberRetry 2, 300 ms between tries and 500 ms
 * after the maximum. The error flow has putInErrorAfterMaxTry true and must end with STATUS 99
 * after exactly two logged folder failures. The wait flow has it false and must keep the message
 * until the file is replaced by a folder, then write it and reach PHASE 3.
 */
package com.yx.eai.server;

import static com.yx.eai.server.Flows.fileInput;
import static com.yx.eai.server.Flows.fileOutput;
import static com.yx.eai.server.Flows.flow;
import static com.yx.eai.server.Flows.map;
import static com.yx.eai.server.Flows.processor;
import static com.yx.eai.server.Flows.with;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 8: an output that cannot write is tried numberRetry times, then errs or waits and tries again.
 */
public class RetryTest {
	@TempDir
	Path dir;

	/**
	 * Every name derives from id (id-in, id-fp, id-out), so the two flows stay apart in folders,
	 * rows and log lines.
	 */
	static Map<String, Object> retryFlow(Path dir, String id, boolean putInError) {
		return flow(id, true, fileInput(id + "-in", dir.resolve(id + "-in"), "*.txt"), map(), processor(id + "-fp",
				with(fileOutput(id + "-out", dir.resolve(id + "-out"), "OK"), "commonOutputOptions",
						map("numberRetry", 2, "timeBetwenRetry", 300, "putInErrorAfterMaxTry", putInError, "timeAfterMaxError", 500))));
	}

	@Test
	void outputRetriesThenErrorsOrWaitsUntilItCanWrite() throws Exception {
		try (YxeaiServer server = new YxeaiServer(dir, Flows.schema(retryFlow(dir, "error", true), retryFlow(dir, "wait", false)))) {
			server.path("error-in");
			server.path("wait-in");
			// a file where the output folder should be: nothing can be written in it
			Files.writeString(dir.resolve("error-out"), "not a folder");
			Files.writeString(dir.resolve("wait-out"), "not a folder, for now");
			// The blocking files exist before start, so the very first attempt fails.
			server.start();
			Files.writeString(dir.resolve("error-in/try.txt"), "tried");
			Map<String, Object> failed = server.awaitRow("SELECT * FROM YXEAI.HISTORIQUEFILE WHERE NOEUD_TRAITEMENT = 'error-fp'",
					row -> row.get("PHASE").equals(2) && row.get("ERROR_MESSAGE") != null);
			assertEquals(99, failed.get("STATUS"));
			// The count of 2 matches numberRetry. Only lines naming error-out are counted, so the
			// wait flow's failures are left out.
			assertEquals(2L, server.log().lines().filter(line -> line.contains("StandardOutputWorker: Could not create folder") && line.contains("error-out")).count());

			Files.writeString(dir.resolve("wait-in/try.txt"), "tried again");
			// After PHASE 1 the test waits 2 s, enough for several 300 ms and 500 ms cycles to
			// fail, before the folder appears.
			server.awaitRow("SELECT * FROM YXEAI.HISTORIQUEFILE WHERE NOEUD_TRAITEMENT = 'wait-fp'", row -> row.get("PHASE").equals(1));
			Thread.sleep(2000);
			// Replacing the file with a folder lets a later try succeed without the message being
			// sent again.
			Files.delete(dir.resolve("wait-out"));
			Files.createDirectories(dir.resolve("wait-out"));
			assertEquals("tried again", Files.readString(YxeaiServer.awaitFile(dir.resolve("wait-out/try.txt"))));
			server.awaitRow("SELECT * FROM YXEAI.HISTORIQUEFILE WHERE NOEUD_TRAITEMENT = 'wait-fp'", row -> row.get("PHASE").equals(3));
		}
	}
}
