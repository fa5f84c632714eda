/*
 * Starts an embedded Apache FtpServer on a free port with two users sharing one root, then a
 * YxeaiServer whose flows pull from its inbox and push to its outbox. The @BeforeAll order
 * matters: the FTP server must run and address must be set before ftpInput and ftpOutput copy it
 * into the flows. The tests check the transfer in each direction and testConfiguration's answers,
 * including a password with URL-reserved characters, a wrong password and an unreachable port.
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
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 12 and 19: FTPInputWorker and FTPOutputWorker against Apache FtpServer.
 */
public class FtpTest {
	@TempDir
	static Path dir;
	static FtpServer ftp;
	static Path root;
	static String address;
	static YxeaiServer server;
	/** A password with the characters that end a URL's user info. */
	static final String RESERVED = "p@ss:w/rd";

	@BeforeAll
	static void start() throws Exception {
		// inbox feeds the input flow, outbox receives the output flow, and listed is read only by
		// testConfiguration.
		root = Files.createDirectories(dir.resolve("ftp-root"));
		Files.createDirectories(root.resolve("inbox"));
		Files.createDirectories(root.resolve("outbox"));
		Files.createDirectories(root.resolve("listed"));
		int port = YxeaiServer.freePort();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		// Users are kept in an empty properties file in the temp folder, and their passwords are
		// stored and compared as clear text.
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setFile(Files.createFile(dir.resolve("users.properties")).toFile());
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager userManager = users.createUserManager();
		BaseUser user = new BaseUser();
		user.setName("eai");
		user.setPassword("secret");
		user.setHomeDirectory(root.toString());
		// Write permission lets users upload and delete, which the output and the input's
		// removeFileReaded need.
		user.setAuthorities(List.of(new WritePermission()));
		userManager.save(user);
		// The second user exists only to log in with RESERVED.
		BaseUser reserved = new BaseUser();
		reserved.setName("other");
		reserved.setPassword(RESERVED);
		reserved.setHomeDirectory(root.toString());
		reserved.setAuthorities(List.of(new WritePermission()));
		userManager.save(reserved);
		factory.setUserManager(userManager);
		ftp = factory.createServer();
		ftp.start();
		address = "localhost:" + port;

		Path base = dir.resolve("server");
		// ftpin copies inbox files to the local out folder; ftpout sends the local in folder's
		// *.txt files to /outbox as user eai.
		server = new YxeaiServer(base, Flows.schema(
				flow("ftpin", true, ftpInput("inbox"), map(), processor("ftpin-fp", fileOutput("ftpin-out", base.resolve("out"), "OK"))),
				flow("ftpout", true, fileInput("ftpout-in", base.resolve("in"), "*.txt"), map(),
						processor("ftpout-fp", ftpOutput("/outbox", "secret")))));
		server.path("in");
		server.start();
	}

	static Map<String, Object> ftpInput(String folder) {
		// dir is given relative to the FTP home, e.g. "inbox", while ftpOutput is given "/outbox".
		return map("@class", "com.yx.eai.server.ioworker.in.FTPInputWorker", "id", "ftpin-in", "serverAddress", address, "userId", "eai",
				"password", "secret", "dir", folder, "typeFilter", "Wildcard", "filter", "*.txt", "extensionOk", "", "removeFileReaded", true);
	}

	static Map<String, Object> ftpOutput(String folder, String password) {
		return map("@class", "com.yx.eai.server.ioworker.out.FTPOutputWorker", "id", "ftpout-out", "serverAddress", address, "userId", "eai",
				"password", password, "dir", folder, "modeComponent", "OK", "typeFileGenerator", "OriginalFilename");
	}

	@AfterAll
	static void stop() throws Exception {
		// The YxeaiServer is closed before the FTP server it polls is stopped.
		server.close();
		ftp.stop();
	}

	@Test
	void inputMovesRemoteFilesToTheFlow() throws Exception {
		Files.writeString(root.resolve("inbox/remote.txt"), "from ftp");
		assertEquals("from ftp", Files.readString(YxeaiServer.awaitFile(server.dir.resolve("out/remote.txt"))));
		// Removal from inbox may come after the local write, hence the wait.
		Thread.sleep(1000);
		assertFalse(Files.exists(root.resolve("inbox/remote.txt")));
	}

	@Test
	void outputWritesToTheServer() throws Exception {
		Files.writeString(server.dir.resolve("in/local.txt"), "to ftp");
		assertEquals("to ftp", Files.readString(YxeaiServer.awaitFile(root.resolve("outbox/local.txt"))));
	}

	@Test
	void testConfigurationAsksTheServer() throws Exception {
		// listed holds two files, so testConfiguration should report nbfile "2" and list one.txt.
		Files.writeString(root.resolve("listed/one.txt"), "1");
		Files.writeString(root.resolve("listed/two.txt"), "2");
		YxeaiServer.Client client = server.client();
		JsonNode result = client.testConfiguration("ftpin-in", ftpInput("listed"));
		assertEquals("ok", result.path("status").asText());
		assertEquals("2", result.path("nbfile").asText());
		assertTrue(result.path("files").toString().contains("one.txt"));
		assertEquals("ok", client.testConfiguration("ftpout-out", ftpOutput("/outbox", "secret")).path("status").asText());
		// The same input with user other and password RESERVED must also log in, and then the
		// output likewise.
		Map<String, Object> reservedInput = ftpInput("listed");
		reservedInput.putAll(map("userId", "other", "password", RESERVED));
		assertEquals("ok", client.testConfiguration("ftpin-in", reservedInput).path("status").asText());
		Map<String, Object> reservedOutput = ftpOutput("/outbox", RESERVED);
		reservedOutput.put("userId", "other");
		assertEquals("ok", client.testConfiguration("ftpout-out", reservedOutput).path("status").asText());
		// A wrong password is refused with status nok and a non-empty details text.
		JsonNode refused = client.testConfiguration("ftpout-out", ftpOutput("/outbox", "wrong"));
		assertEquals("nok", refused.path("status").asText());
		assertTrue(refused.path("details").asText().length() > 0);
		Map<String, Object> down = ftpInput("listed");
		// A second freePort port, not the one the FTP server holds, makes the input unreachable.
		down.put("serverAddress", "localhost:" + YxeaiServer.freePort());
		JsonNode unreachable = client.testConfiguration("ftpin-in", down);
		assertEquals("nok", unreachable.path("status").asText());
	}
}
