/*
 * Runs a JDK HttpsServer with a freshly made self-signed certificate, and a YxeaiServer JVM told
 * to trust it. The server has one HTTP input flow per entry of MODES, plus a flow whose URL
 * answers 404. Each mode's flow fetches /files/<name>.csv into out-<name>. The tests check that
 * content, the copy kept in store, the failing input's current error and the URL testConfiguration
 * reports.
 */
package com.yx.eai.server;

import static com.yx.eai.server.Flows.fileOutput;
import static com.yx.eai.server.Flows.flow;
import static com.yx.eai.server.Flows.map;
import static com.yx.eai.server.Flows.processor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 16: HTTPInputWorker against the JDK's HttpsServer, in STREAM and SMALLBLOCK modes, with
 * keepTmpInputFile on and off.
 */
public class HttpsTest {
	/**
	 * Pairs of modeFlowExecutor and keepTmpInputFile, as text; a pair's flow name joins them, e.g.
	 * "SMALLBLOCK-false".
	 */
	static final String[][] MODES = { { "STREAM", "true" }, { "STREAM", "false" }, { "SMALLBLOCK", "true" }, { "SMALLBLOCK", "false" } };
	@TempDir
	static Path dir;
	static HttpsServer https;
	static String host;
	static YxeaiServer server;

	/**
	 * Runs the JDK's keytool with its output sent to keytool.log, and fails the setup unless it
	 * exits with 0.
	 */
	static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
		command.addAll(List.of(args));
		assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("keytool.log").toFile()).start().waitFor());
	}

	@BeforeAll
	static void start() throws Exception {
		Path keyStore = dir.resolve("server.p12");
		Path trustStore = dir.resolve("trust.p12");
		// Makes a key pair for CN and SAN localhost, valid two days; its certificate is then
		// exported and imported into a separate trust store for the server JVM.
		keytool("-genkeypair", "-alias", "yxeai", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "changeit");
		keytool("-exportcert", "-alias", "yxeai", "-keystore", keyStore.toString(), "-storepass", "changeit", "-file", dir.resolve("cert.cer").toString());
		keytool("-importcert", "-noprompt", "-alias", "yxeai", "-file", dir.resolve("cert.cer").toString(), "-storetype", "PKCS12", "-keystore",
				trustStore.toString(), "-storepass", "changeit");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore.toFile())) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Only key managers are set; null trust managers and a null random source select the
		// defaults.
		ssl.init(keyManagers.getKeyManagers(), null, null);
		// Port 0 lets the system choose a port; host below reads the real port back.
		https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = ("content of " + path).getBytes(StandardCharsets.UTF_8);
			// Every request gets the body "content of <path>"; paths under /files/ get 200, and
			// all other paths get the same body with 404.
			exchange.sendResponseHeaders(path.startsWith("/files/") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		https.start();
		host = "localhost:" + https.getAddress().getPort();

		Path base = dir.resolve("server");
		List<Map<String, Object>> flows = new ArrayList<>();
		for (String[] mode : MODES) {
			String name = mode[0] + "-" + mode[1];
			flows.add(flow(name, true, httpInput(name + "-in", "/files/" + name + ".csv"),
					map("modeFlowExecutor", mode[0], "keepTmpInputFile", Boolean.parseBoolean(mode[1])),
					processor(name + "-fp", fileOutput(name + "-out", base.resolve("out-" + name), "OK"))));
		}
		// Has no flow processors: this flow exists only to hit the 404 of /nothing/here.csv.
		flows.add(flow("missing", true, httpInput("missing-in", "/nothing/here.csv"), map()));
		// Written out as Flows.schema would write it, because schema takes varargs rather than the
		// list built above.
		server = new YxeaiServer(base, YxeaiServer.JSON.writeValueAsString(map("@class", "com.yx.eai.server.types.FlowsSchema", "id", "",
				"flows", flows)));
		// These trust store properties make the server JVM trust the self-signed certificate.
		server.jvmOptions.addAll(List.of("-Djavax.net.ssl.trustStore=" + trustStore, "-Djavax.net.ssl.trustStorePassword=changeit",
				"-Djavax.net.ssl.trustStoreType=PKCS12"));
		server.start();
	}

	static Map<String, Object> httpInput(String id, String path) {
		return map("@class", "com.yx.eai.server.ioworker.in.HTTPInputWorker", "id", id, "hostname", host, "path", path, "username", "",
				"password", "");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		https.stop(0);
	}

	@Test
	void eachModeBringsTheUrlContentNamedByItsLastSegment() throws Exception {
		for (String[] mode : MODES) {
			String name = mode[0] + "-" + mode[1];
			assertEquals("content of /files/" + name + ".csv",
					Files.readString(YxeaiServer.awaitFile(server.dir.resolve("out-" + name).resolve(name + ".csv"))));
			// Each mode's processor row must also reach phase 3.
			server.awaitRow("SELECT * FROM YXEAI.HISTORIQUEFILE WHERE NOEUD_TRAITEMENT = '" + name + "-fp'", row -> row.get("PHASE").equals(3));
		}
		// the kept copy is the stored file of the input's history row
		Map<String, Object> kept = server.awaitRow("SELECT * FROM YXEAI.HISTORIQUEFILE WHERE NOEUD_TRAITEMENT = 'STREAM-true-in'",
				row -> row.get("FILENAME_TEMP") != null);
		// FILENAME_TEMP names the kept file inside the server's store folder.
		assertEquals("content of /files/STREAM-true.csv", Files.readString(server.dir.resolve("store").resolve((String) kept.get("FILENAME_TEMP"))));
	}

	@Test
	void anHttpErrorIsACurrentErrorOfTheInput() throws Exception {
		// The 404 of missing-in should show up among its current errors.
		JsonNode errors = server.client().currentErrors("missing-in");
		assertTrue(errors.toString().contains("missing-in"), errors.toString());
	}

	@Test
	void testConfigurationAnswersTheUrlItWouldRead() throws Exception {
		JsonNode result = server.client().testConfiguration("STREAM-true-in", httpInput("STREAM-true-in", "/files/other.csv"));
		assertEquals("ok", result.path("status").asText());
		assertEquals("https://" + host + "/files/other.csv", result.path("files").path(0).asText());
	}
}
