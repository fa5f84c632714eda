/*
 * Runs two server lifetimes on the same folder to check that pending messages resume from their
 * stored copies at start. The first run uses output mode PAUSE and waits until both files'
 * processor rows reach STATUS 1. Before the second run, the stored copy of lost.txt is deleted
 * from store/. The second run uses mode OK and must write kept.txt, which reaches PHASE 3.
 * lost.txt must instead get STATUS 99 with the missing-file message and no output.
 */
package com.yx.eai.server;

import static com.yx.eai.server.Flows.fileInput;
import static com.yx.eai.server.Flows.fileOutput;
import static com.yx.eai.server.Flows.flow;
import static com.yx.eai.server.Flows.map;
import static com.yx.eai.server.Flows.processor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 9: messages left pending are processed again at start from their stored files.
 */
public class RestartTest {
	@TempDir
	Path dir;

	/**
	 * The two runs build the same flow and differ only in the output mode.
	 */
	String schema(String mode) throws Exception {
		return Flows.schema(flow("restart", true, fileInput("restart-in", dir.resolve("in"), "*.txt"), map(),
				processor("restart-fp", fileOutput("restart-out", dir.resolve("out"), mode))));
	}

	@Test
	void pendingMessagesAreResumedAtStart() throws Exception {
		String lostFile;
		try (YxeaiServer server = new YxeaiServer(dir, schema("PAUSE"))) {
			server.path("in");
			server.start();
			Files.writeString(dir.resolve("in/kept.txt"), "resumed");
			Files.writeString(dir.resolve("in/lost.txt"), "lost");
			for (String name : new String[] { "kept.txt", "lost.txt" }) {
				// Waits for each file by name, so both are pending before the first server closes.
				server.awaitRow("SELECT * FROM YXEAI.HISTORIQUEFILE WHERE NOEUD_TRAITEMENT = 'restart-fp' AND FILENAME_ORIGINAL = '" + name + "'",
						row -> row.get("STATUS").equals(1));
			}
			// FILENAME_TEMP on the input's row names the stored copy under store/.
			lostFile = (String) server.sql("SELECT FILENAME_TEMP FROM YXEAI.HISTORIQUEFILE WHERE NOEUD_TRAITEMENT = 'restart-in' "
					+ "AND FILENAME_ORIGINAL = 'lost.txt'").get(0).get("FILENAME_TEMP");
		}
		// Confirms that PAUSE kept anything from being written before the restart.
		assertFalse(Files.exists(dir.resolve("out/kept.txt")));
		Files.delete(dir.resolve("store").resolve(lostFile));
		// No new file is written in this run, so any output comes from resumed messages.
		try (YxeaiServer server = new YxeaiServer(dir, schema("OK"))) {
			server.start();
			assertEquals("resumed", Files.readString(YxeaiServer.awaitFile(dir.resolve("out/kept.txt"))));
			server.awaitRow("SELECT * FROM YXEAI.HISTORIQUEFILE WHERE NOEUD_TRAITEMENT = 'restart-fp' AND FILENAME_ORIGINAL = 'kept.txt'",
					row -> row.get("PHASE").equals(3));
			Map<String, Object> lost = server.awaitRow("SELECT * FROM YXEAI.HISTORIQUEFILE WHERE NOEUD_TRAITEMENT = 'restart-fp' "
					+ "AND FILENAME_ORIGINAL = 'lost.txt'", row -> row.get("STATUS").equals(99));
			assertEquals("Reprise du fichier impossible car fichier inexistant", lost.get("ERROR_MESSAGE"));
			assertFalse(Files.exists(dir.resolve("out/lost.txt")));
		}
	}
}
