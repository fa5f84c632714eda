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
import java.security.KeyPair;
import java.util.List;
import java.util.Map;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 13 and 20: SFTPInputWorker and SFTPOutputWorker against Apache SSHD, with the server's key
 * in the known_hosts that the application checks.
 */
public class SftpTest {
	@TempDir
	static Path dir;
	static SshServer sshd;
	/**
	 * Serves the same root with a different host key, one that known_hosts never lists.
	 */
	static SshServer unknownSshd;
	/**
	 * The virtual root of both SSH servers. It is set before sshServer is called, since each
	 * factory receives it.
	 */
	static Path root;
	static YxeaiServer server;
	/** A password with the characters that end a URL's user info. */
	static final String RESERVED = "p@ss:w/rd";

	/**
	 * Each call gives a server on a free port with an RSA key generated into, or loaded from,
	 * hostKey. It accepts only user eai, with password "secret" or RESERVED.
	 */
	static SshServer sshServer(Path hostKey) throws Exception {
		SshServer ssh = SshServer.setUpDefaultServer();
		ssh.setPort(YxeaiServer.freePort());
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(hostKey);
		keys.setAlgorithm("RSA");
		ssh.setKeyPairProvider(keys);
		ssh.setPasswordAuthenticator((user, password, session) -> "eai".equals(user) && ("secret".equals(password) || RESERVED.equals(password)));
		ssh.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		ssh.setFileSystemFactory(new VirtualFileSystemFactory(root));
		// commons-vfs asks the server for the user's ids (id -u, id -G), as an SSH server runs commands
		ssh.setCommandFactory(new ProcessShellCommandFactory());
		ssh.start();
		return ssh;
	}

	@BeforeAll
	static void start() throws Exception {
		root = Files.createDirectories(dir.resolve("sftp-root"));
		for (String folder : new String[] { "inbox", "outbox", "listed" }) {
			Files.createDirectories(root.resolve(folder));
		}
		sshd = sshServer(dir.resolve("host.key"));
		unknownSshd = sshServer(dir.resolve("unknown-host.key"));
		// Loads the key pair the provider generated so its public half can go into known_hosts.
		// The "[localhost]:port" form is used because the port is not 22.
		KeyPair key = ((SimpleGeneratorHostKeyProvider) sshd.getKeyPairProvider()).loadKeys(null).iterator().next();
		Path sshDir = Files.createDirectories(dir.resolve("ssh"));
		Files.writeString(sshDir.resolve("known_hosts"), "[localhost]:" + sshd.getPort() + " " + PublicKeyEntry.toString(key.getPublic()) + "\n");

		Path base = dir.resolve("server");
		server = new YxeaiServer(base, Flows.schema(
				flow("sftpin", true, sftpInput("inbox", sshd), map(), processor("sftpin-fp", fileOutput("sftpin-out", base.resolve("out"), "OK"))),
				flow("sftpout", true, fileInput("sftpout-in", base.resolve("in"), "*.txt"), map(),
						processor("sftpout-fp", sftpOutput("secret")))));
		// Set before start so the server JVM checks host keys against this known_hosts.
		server.jvmOptions.add("-Dvfs.sftp.sshdir=" + sshDir);
		server.path("in");
		server.start();
	}

	/**
	 * folder and ssh are parameters so the configuration test can list listed/ or point at
	 * unknownSshd. removeFileReaded true makes the input delete each remote file it reads.
	 */
	static Map<String, Object> sftpInput(String folder, SshServer ssh) {
		return map("@class", "com.yx.eai.server.ioworker.in.SFTPInputWorker", "id", "sftpin-in", "serverAddress", "localhost:" + ssh.getPort(),
				"userId", "eai", "password", "secret", "dir", folder, "typeFilter", "Wildcard", "filter", "*.txt", "extensionOk", "",
				"removeFileReaded", true);
	}

	/**
	 * password is a parameter for the wrong-password and reserved-character cases.
	 * OriginalFilename keeps local.txt's name on the server.
	 */
	static Map<String, Object> sftpOutput(String password) {
		return map("@class", "com.yx.eai.server.ioworker.out.SFTPOutputWorker", "id", "sftpout-out", "serverAddress", "localhost:" + sshd.getPort(),
				"userId", "eai", "password", password, "dir", "/outbox", "modeComponent", "OK", "typeFileGenerator", "OriginalFilename");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		sshd.stop();
		unknownSshd.stop();
	}

	@Test
	void inputMovesRemoteFilesToTheFlow() throws Exception {
		Files.writeString(root.resolve("inbox/remote.txt"), "from sftp");
		assertEquals("from sftp", Files.readString(YxeaiServer.awaitFile(server.dir.resolve("out/remote.txt"))));
		// Gives the input a moment to remove the remote file after the local output appears.
		Thread.sleep(1000);
		assertFalse(Files.exists(root.resolve("inbox/remote.txt")));
	}

	@Test
	void outputWritesToTheServer() throws Exception {
		Files.writeString(server.dir.resolve("in/local.txt"), "to sftp");
		assertEquals("to sftp", Files.readString(YxeaiServer.awaitFile(root.resolve("outbox/local.txt"))));
	}

	@Test
	void testConfigurationAsksTheServerAndChecksItsKey() throws Exception {
		Files.writeString(root.resolve("listed/one.txt"), "1");
		YxeaiServer.Client client = server.client();
		// listed/ holds only one.txt, so nbfile must be 1.
		JsonNode result = client.testConfiguration("sftpin-in", sftpInput("listed", sshd));
		assertEquals("ok", result.path("status").asText());
		assertEquals("1", result.path("nbfile").asText());
		assertEquals("ok", client.testConfiguration("sftpout-out", sftpOutput("secret")).path("status").asText());
		assertEquals("nok", client.testConfiguration("sftpout-out", sftpOutput("wrong")).path("status").asText());
		Map<String, Object> reservedInput = sftpInput("listed", sshd);
		// RESERVED contains @, : and /, and must still log in for both the input and the output.
		reservedInput.put("password", RESERVED);
		assertEquals("ok", client.testConfiguration("sftpin-in", reservedInput).path("status").asText());
		assertEquals("ok", client.testConfiguration("sftpout-out", sftpOutput(RESERVED)).path("status").asText());
		// a host whose key is not in known_hosts is refused
		JsonNode unknown = client.testConfiguration("sftpin-in", sftpInput("listed", unknownSshd));
		// The key check fails against unknownSshd, so nok comes with a non-empty exception.
		assertEquals("nok", unknown.path("status").asText());
		assertTrue(unknown.path("exception").asText().length() > 0);
	}
}
