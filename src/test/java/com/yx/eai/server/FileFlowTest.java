/*
 * Starts one YxeaiServer for the whole class, with ten file flows. It checks what the flows leave
 * behind: files in output folders, files kept in or removed from input folders, and rows of
 * YXEAI.HISTORIQUEFILE. Every flow polls base/<id>-in each second, so the tests drop files and
 * then wait through awaitFile, awaitRow or a fixed sleep. Each test uses its own flows, so test
 * order does not matter.
 */
package com.yx.eai.server;

import static com.yx.eai.server.Flows.fileInput;
import static com.yx.eai.server.Flows.fileOutput;
import static com.yx.eai.server.Flows.flow;
import static com.yx.eai.server.Flows.map;
import static com.yx.eai.server.Flows.processor;
import static com.yx.eai.server.Flows.with;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yx.eai.commons.Utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 5-7, 10, 11 and 18: file inputs and outputs, processors, output modes.
 */
public class FileFlowTest {
	@TempDir
	static Path dir;
	static YxeaiServer server;

	static Path base() {
		return dir.resolve("server");
	}

	/** A running flow named id reading base/id-in with the given input changes and flow processors. */
	@SafeVarargs
	static Map<String, Object> fileFlow(String id, Map<String, Object> input, Map<String, Object>... processors) {
		// The input map's entries are flattened to key, value, key, value for with. For example,
		// map("extensionOk", ".ok") replaces that key of the default file input. Flow settings
		// stay at Flows.flow's defaults.
		return flow(id, true, with(fileInput(id + "-in", base().resolve(id + "-in"), "*.txt"), input.entrySet().stream()
				.flatMap(e -> java.util.stream.Stream.of(e.getKey(), e.getValue())).toArray()), map(), processors);
	}

	static Map<String, Object> out(String id, String mode) {
		return fileOutput(id + "-out", base().resolve(id + "-out"), mode);
	}

	@BeforeAll
	static void start() throws Exception {
		// Each flow serves one scenario: "two" has two processors, "script" has one processor per
		// script outcome, "modes" has one per output mode, "off" has a lone disabled output and
		// "null" has a NullOutputWorker.
		server = new YxeaiServer(base(), Flows.schema(
				fileFlow("wild", map(), processor("wild-fp", out("wild", "OK"))),
				fileFlow("regex", map("typeFilter", "Regex", "filter", "r[0-9]+\\.dat"), processor("regex-fp", out("regex", "OK"))),
				fileFlow("confirm", map("extensionOk", ".ok"), processor("confirm-fp", out("confirm", "OK"))),
				fileFlow("regexok", map("typeFilter", "Regex", "filter", "c[0-9]+\\.dat", "extensionOk", ".ok"),
						processor("regexok-fp", out("regexok", "OK"))),
				fileFlow("keep", map("removeFileReaded", false), processor("keep-fp", out("keep", "OK"))),
				fileFlow("two", map(), processor("two-fp1", out("two1", "OK"), "return message + \"-1\";"),
						processor("two-fp2", with(out("two2", "OK"), "typeFileGenerator", "UniqueFilename", "uniqueFilename", "unique.out"))),
				fileFlow("script", map(),
						processor("script-chain", out("chain", "OK"), "return message.trim() + \"-a\";", "return message.toUpperCase();"),
						processor("script-filter", out("filter", "OK"), "return !message.contains(\"drop\");"),
						processor("script-number", out("number", "OK"), "return 1;"),
						processor("script-broken", out("broken", "OK"), "this is not java")),
				fileFlow("modes", map(), processor("modes-bare", out("bare", "OK")), processor("modes-pause", out("pause", "PAUSE")),
						processor("modes-disable", out("disable", "DISABLE"))),
				fileFlow("off", map(), processor("off-fp", out("off", "DISABLE"))),
				fileFlow("null", map(), processor("null-fp", map("@class", "com.yx.eai.server.ioworker.out.NullOutputWorker", "id", "null-out",
						"modeComponent", "OK")))));
		for (String input : new String[] { "wild", "regex", "confirm", "regexok", "keep", "two", "script", "modes", "off", "null" }) {
			server.path(input + "-in");
		}
		server.start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/**
	 * Waits through awaitRow for the processor's row for that file whose PHASE equals phase, e.g.
	 * row("two-fp1", "both.txt", 3).
	 */
	static Map<String, Object> row(String processor, String filename, int phase) throws Exception {
		return server.awaitRow("SELECT * FROM YXEAI.HISTORIQUEFILE WHERE NOEUD_TRAITEMENT = '" + processor + "' AND FILENAME_ORIGINAL = '"
				+ filename + "'", row -> row.get("PHASE").equals(phase));
	}

	static void drop(String flow, String name, String content) throws Exception {
		Files.writeString(base().resolve(flow + "-in").resolve(name), content);
	}

	static String read(String folder, String name) throws Exception {
		// Waits through YxeaiServer.awaitFile until the output file exists, then reads it whole.
		return Files.readString(YxeaiServer.awaitFile(base().resolve(folder).resolve(name)));
	}

	@Test
	void wildcardAndRegexFiltersChooseTheFiles() throws Exception {
		// "*.txt" takes take.txt but not skip.csv, and r[0-9]+\.dat takes r12.dat but not x1.dat;
		// the skipped files stay in their input folders.
		drop("wild", "skip.csv", "csv");
		drop("wild", "take.txt", "txt");
		drop("regex", "x1.dat", "no");
		drop("regex", "r12.dat", "yes");
		assertEquals("txt", read("wild-out", "take.txt"));
		assertEquals("yes", read("regex-out", "r12.dat"));
		assertTrue(Files.exists(base().resolve("wild-in/skip.csv")));
		assertTrue(Files.exists(base().resolve("regex-in/x1.dat")));
		assertFalse(Files.exists(base().resolve("wild-out/skip.csv")));
	}

	@Test
	void confirmationFileIsAwaitedAndRemoved() throws Exception {
		// alone.txt never gets a .ok companion, so it stays unread, while sure.txt is confirmed by
		// sure.txt.ok and goes through.
		drop("confirm", "alone.txt", "waits");
		drop("confirm", "sure.txt", "confirmed");
		drop("confirm", "sure.txt.ok", "");
		assertEquals("confirmed", read("confirm-out", "sure.txt"));
		// The output can exist before the input and its confirmation are removed, hence the pause
		// before checking them.
		Thread.sleep(1500);
		assertFalse(Files.exists(base().resolve("confirm-in/sure.txt")));
		assertFalse(Files.exists(base().resolve("confirm-in/sure.txt.ok")));
		assertTrue(Files.exists(base().resolve("confirm-in/alone.txt")));
		assertFalse(Files.exists(base().resolve("confirm-out/alone.txt")));
		// with a Regex filter, the confirmation file is the match followed by the extension
		drop("regexok", "c1.dat", "confirmed by regex");
		drop("regexok", "c1.dat.ok", "");
		assertEquals("confirmed by regex", read("regexok-out", "c1.dat"));
	}

	@Test
	void removeFileReadedOffKeepsTheSource() throws Exception {
		// With removeFileReaded false, the source file remains after its copy is written.
		drop("keep", "kept.txt", "still there");
		assertEquals("still there", read("keep-out", "kept.txt"));
		assertTrue(Files.exists(base().resolve("keep-in/kept.txt")));
	}

	@Test
	void everyFlowProcessorWritesItsOutput() throws Exception {
		drop("two", "both.txt", "m");
		// The first processor's script turns "m" into "m-1"; the second has no script and writes
		// the original content under the fixed name unique.out.
		assertEquals("m-1", read("two1-out", "both.txt"));
		assertEquals("m", read("two2-out", "unique.out"));
		row("two-fp1", "both.txt", 3);
		row("two-fp2", "both.txt", 3);
	}

	@Test
	void javaProcessorsTransformFilterOrFail() throws Exception {
		drop("script", "keep.txt", " keep ");
		drop("script", "drop.txt", "drop");
		// In the chain, " keep " trimmed gives "keep", adding "-a" gives "keep-a" and upper-casing
		// gives "KEEP-A": each script receives the previous script's result.
		assertEquals("KEEP-A", read("chain-out", "keep.txt"));
		// The filter script returns true for keep.txt, whose content passes unchanged. For
		// drop.txt it returns false, which leaves phase 2 with status 98 and no output file.
		assertEquals(" keep ", read("filter-out", "keep.txt"));
		assertEquals(98, row("script-filter", "drop.txt", 2).get("STATUS"));
		assertFalse(Files.exists(base().resolve("filter-out/drop.txt")));
		// A script returning the number 1 leaves status 99, the message "script0: 1" and the
		// compressed detail "1".
		Map<String, Object> number = row("script-number", "keep.txt", 2);
		assertEquals(99, number.get("STATUS"));
		assertEquals("script0: 1", number.get("ERROR_MESSAGE"));
		assertEquals("1", Utils.decompress((byte[]) number.get("ERROR_DETAIL")));
		// Text that is not Java also leaves status 99, with a message starting with the script's
		// name.
		Map<String, Object> broken = row("script-broken", "keep.txt", 2);
		assertEquals(99, broken.get("STATUS"));
		assertTrue(((String) broken.get("ERROR_MESSAGE")).startsWith("script0: "), (String) broken.get("ERROR_MESSAGE"));
		assertFalse(Files.exists(base().resolve("number-out/keep.txt")) || Files.exists(base().resolve("broken-out/keep.txt")));
	}

	@Test
	void pausedOutputWritesWhenSetBackToOkAndDisabledOneFilters() throws Exception {
		drop("modes", "held.txt", "held");
		// The PAUSE output's row stops at phase 0 with status 1.
		assertEquals(1, row("modes-pause", "held.txt", 0).get("STATUS"));
		// the row is written FILTRED, then its status OK
		server.awaitRow("SELECT * FROM YXEAI.HISTORIQUEFILE WHERE NOEUD_TRAITEMENT = 'modes-disable' AND FILENAME_ORIGINAL = 'held.txt'",
				row -> row.get("PHASE").equals(4) && row.get("STATUS").equals(0));
		// The pause leaves time for a write, so the check shows that the paused output held the
		// file.
		Thread.sleep(1500);
		assertFalse(Files.exists(base().resolve("pause-out/held.txt")));
		YxeaiServer.Client client = server.client();
		// a flow processor of the flow saved without output, the paused one saved with its own
		client.call("SaveFunction", "modes-bare", "{\"userName\":\"without output\"}");
		// The saved JSON uses "__type" where the flows file uses "@class", hence the replace on
		// each serialized element.
		client.call("SaveFunction", "modes-pause", YxeaiServer.JSON.writeValueAsString(map("userName", "renamed", "modeComponent", "OK",
				"outputProcessor", out("pause", "PAUSE"))).replace("@class", "__type"));
		// Switching pause-out to OK releases the held file; it is then written and modes-pause's
		// row reaches phase 3 with status 0.
		client.call("SaveFunction", "pause-out", YxeaiServer.JSON.writeValueAsString(with(out("pause", "OK"), "idFather", "modes-fp"))
				.replace("@class", "__type"));
		assertEquals("held", read("pause-out", "held.txt"));
		assertEquals(0, row("modes-pause", "held.txt", 3).get("STATUS"));
		assertFalse(Files.exists(base().resolve("disable-out/held.txt")));
		// a disabled output alone in its flow lets the file name be read again
		drop("off", "again.txt", "first");
		row("off-fp", "again.txt", 4);
		drop("off", "again.txt", "second");
		// COUNT(*) comes back as a Long, so it is compared with 2L; an Integer 2 would never equal
		// it.
		server.awaitRow("SELECT COUNT(*) AS N FROM YXEAI.HISTORIQUEFILE WHERE NOEUD_TRAITEMENT = 'off-fp' AND FILENAME_ORIGINAL = 'again.txt'",
				row -> row.get("N").equals(2L));
	}

	@Test
	void nullOutputEndsSendedAndWritesNothing() throws Exception {
		drop("null", "void.txt", "nowhere");
		// The null output's row reaches phase 3 with status 0, though there is no output folder to
		// check.
		assertEquals(0, row("null-fp", "void.txt", 3).get("STATUS"));
	}
}
