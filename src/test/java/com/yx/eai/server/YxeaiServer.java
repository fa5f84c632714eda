package com.yx.eai.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Test helper: the server started as users start it (main class, "server", a config.yml) in a
 * child JVM, with its folders in a temporary directory, and WebSocket clients for it.
 */
public class YxeaiServer implements AutoCloseable {
	public static final ObjectMapper JSON = new ObjectMapper();
	public final Path dir;
	public final int port;
	public final int adminPort;
	public Process process;
	/** Options of the server's JVM, e.g. -Dvfs.sftp.sshdir for the known_hosts that SFTP checks. */
	public final List<String> jvmOptions = new ArrayList<>();

	public YxeaiServer(Path dir, String flowsJson) throws IOException {
		this.dir = dir;
		this.port = freePort();
		this.adminPort = freePort();
		Files.createDirectories(dir);
		Files.writeString(dir.resolve("flows.json"), flowsJson);
		Files.writeString(dir.resolve("config.yml"), "server:\n  applicationConnectors:\n    - type: http\n      port: " + port
				+ "\n  adminConnectors:\n    - type: http\n      port: " + adminPort + "\nlogging:\n  level: INFO\n"
				+ "YxeaiSettings:\n  pathFileStore: " + dir.resolve("store") + "\n  configFile: " + dir.resolve("flows.json")
				+ "\nDatabaseConnection:\n  pathDB: " + dir.resolve("db/yxeai") + "\n");
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** The java command running the application's main class with the test class path. */
	public static ProcessBuilder java(String... args) {
		return java(List.of(), args);
	}

	public static ProcessBuilder java(List<String> jvmOptions, String... args) {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
		command.addAll(jvmOptions);
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), YxeaiApplication.class.getName()));
		command.addAll(List.of(args));
		return new ProcessBuilder(command);
	}

	public YxeaiServer start() throws Exception {
		process = java(jvmOptions, "server", dir.resolve("config.yml").toString()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("server.log").toFile())).start();
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			try {
				if (get("http://localhost:" + adminPort + "/healthcheck").statusCode() == 200) {
					return this;
				}
			} catch (IOException e) {
				// not up yet
			}
			if (!process.isAlive()) {
				break;
			}
			Thread.sleep(300);
		}
		throw new IllegalStateException("server did not start:\n" + log());
	}

	public String log() throws IOException {
		return Files.readString(dir.resolve("server.log"));
	}

	public static HttpResponse<String> get(String url) throws IOException, InterruptedException {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
	}

	public Path path(String name) throws IOException {
		Path path = dir.resolve(name);
		Files.createDirectories(path);
		return path;
	}

	/** Rows of the server's H2 database, read through its TCP server. */
	public List<Map<String, Object>> sql(String query) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<>();
		try (Connection connection = DriverManager.getConnection("jdbc:h2:tcp://localhost/" + dir.resolve("db/yxeai"), "sa", "");
				Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(query)) {
			while (rs.next()) {
				Map<String, Object> row = new HashMap<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					Object value = rs.getObject(i);
					if (value instanceof java.sql.Blob) {
						value = ((java.sql.Blob) value).getBytes(1, (int) ((java.sql.Blob) value).length());
					}
					row.put(rs.getMetaData().getColumnLabel(i).toUpperCase(), value);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** Waits until the query returns a row matching the predicate, and returns that row. */
	public Map<String, Object> awaitRow(String query, Predicate<Map<String, Object>> predicate) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		List<Map<String, Object>> rows = null;
		while (System.currentTimeMillis() < end) {
			rows = sql(query);
			for (Map<String, Object> row : rows) {
				if (predicate.test(row)) {
					return row;
				}
			}
			Thread.sleep(300);
		}
		throw new AssertionError("no matching row for " + query + ": " + rows);
	}

	public static Path awaitFile(Path path) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end && !Files.exists(path)) {
			Thread.sleep(200);
		}
		if (!Files.exists(path)) {
			throw new AssertionError("no file " + path);
		}
		Thread.sleep(300);
		return path;
	}

	public Client client() throws Exception {
		Client client = new Client();
		client.socket = HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://localhost:" + port + "/eai-ws"), client).get(10, TimeUnit.SECONDS);
		return client;
	}

	@Override
	public void close() throws Exception {
		if (process != null && process.isAlive()) {
			process.destroy();
			if (!process.waitFor(20, TimeUnit.SECONDS)) {
				process.destroyForcibly().waitFor();
			}
		}
		// kept for reading after the temporary folder is gone
		Files.createDirectories(Path.of("target/server-logs"));
		Files.copy(dir.resolve("server.log"), Path.of("target/server-logs", dir.getParent().getFileName() + "-" + dir.getFileName() + ".log"),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	/** A WebSocket client keeping every message it receives. */
	public static class Client implements WebSocket.Listener {
		public final BlockingQueue<JsonNode> received = new LinkedBlockingQueue<>();
		/** Every message received, awaited or not. */
		public final List<JsonNode> all = new java.util.concurrent.CopyOnWriteArrayList<>();
		private final StringBuilder text = new StringBuilder();
		/** How long await waits for an answer. */
		public long timeoutMillis = 30000;
		WebSocket socket;

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			text.append(data);
			if (last) {
				try {
					JsonNode message = JSON.readTree(text.toString());
					all.add(message);
					received.add(message);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
				text.setLength(0);
			}
			webSocket.request(1);
			return null;
		}

		public void send(String function, String id, String value) throws Exception {
			Map<String, String> message = new HashMap<>();
			message.put("function", function);
			message.put("id", id);
			message.put("value", value);
			message.put("numeroCorrelation", "42");
			socket.sendText(JSON.writeValueAsString(message), true).get(10, TimeUnit.SECONDS);
		}

		/** The next message of that function matching the predicate; the others are dropped. */
		public JsonNode await(String function, Predicate<JsonNode> predicate) throws InterruptedException {
			long end = System.currentTimeMillis() + timeoutMillis;
			while (System.currentTimeMillis() < end) {
				JsonNode message = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (message != null && function.equals(message.path("function").asText()) && predicate.test(message)) {
					return message;
				}
			}
			throw new AssertionError("no " + function + " message");
		}

		public JsonNode await(String function) throws InterruptedException {
			return await(function, message -> true);
		}

		/** The value of the answer, parsed as JSON. */
		public JsonNode value(JsonNode message) throws IOException {
			return JSON.readTree(message.path("value").asText());
		}

		/** The answer of ThreadStatus ("true" or "false"), not the status the thread itself broadcasts. */
		public String threadStatus(String threadId) throws Exception {
			send("ThreadStatus", threadId, "");
			return await("ThreadStatus", message -> message.path("id").asText().equals(threadId)
					&& !message.path("value").asText().startsWith("{")).path("value").asText();
		}

		/** TestConfiguration of the element id with these settings: the parsed ResultTestConfiguration. */
		public JsonNode testConfiguration(String id, Map<String, Object> settings) throws Exception {
			received.clear();
			send("TestConfiguration", id, JSON.writeValueAsString(settings).replace("@class", "__type"));
			return value(await("ResultTestConfiguration"));
		}

		/** ListCurrentError, asked again until the element id is listed (it errs at its next poll). */
		public JsonNode currentErrors(String id) throws Exception {
			JsonNode errors = call("ListCurrentError", "", "");
			for (int i = 0; i < 20 && !errors.toString().contains(id); i++) {
				Thread.sleep(300);
				errors = call("ListCurrentError", "", "");
			}
			return errors;
		}

		/** Sends a function and returns the parsed value of its answer. */
		public JsonNode call(String function, String id, String value) throws Exception {
			received.clear();
			send(function, id, value);
			return value(await(function));
		}
	}
}
