/*
 * Starts a one-datanode MiniDFSCluster under the temp folder and a YxeaiServer whose hdfsin flow
 * moves *.txt files from HDFS /inbox to a local out folder. The tests write files with put, then
 * check the copy, the removal from HDFS, and testConfiguration's answers against the live namenode
 * and against a port with no namenode.
 */
package com.yx.eai.server;

import static com.yx.eai.server.Flows.fileOutput;
import static com.yx.eai.server.Flows.flow;
import static com.yx.eai.server.Flows.map;
import static com.yx.eai.server.Flows.processor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 15: HDFSInputWorker against Hadoop's MiniDFSCluster.
 */
public class HdfsTest {
	@TempDir
	static Path dir;
	static MiniDFSCluster cluster;
	static FileSystem hdfs;
	static YxeaiServer server;

	@BeforeAll
	static void start() throws Exception {
		Configuration conf = new Configuration();
		// Keeps the cluster's storage inside the JUnit temp folder.
		conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, dir.resolve("hdfs").toString());
		cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
		// Blocks until the cluster is up, so the flow's first poll finds a namenode.
		cluster.waitActive();
		// The cluster's own client, used by put and by the removal check.
		hdfs = cluster.getFileSystem();
		hdfs.mkdirs(new org.apache.hadoop.fs.Path("/inbox"));
		hdfs.mkdirs(new org.apache.hadoop.fs.Path("/listed"));
		Path base = dir.resolve("server");
		server = new YxeaiServer(base, Flows.schema(flow("hdfsin", true, hdfsInput("inbox", cluster.getNameNodePort()), map(),
				processor("hdfsin-fp", fileOutput("hdfsin-out", base.resolve("out"), "OK")))));
		server.start();
	}

	static Map<String, Object> hdfsInput(String folder, int port) {
		// The namenode port goes into hostPort as a string, and userId is the OS user running the
		// test; dir is written without the leading slash of /inbox.
		return map("@class", "com.yx.eai.server.ioworker.in.HDFSInputWorker", "id", "hdfsin-in", "serverAddress", "localhost", "hostPort",
				Integer.toString(port), "userId", System.getProperty("user.name"), "dir", folder, "typeFilter", "Wildcard", "filter", "*.txt",
				"extensionOk", "", "removeFileReaded", true);
	}

	static void put(String path, String content) throws Exception {
		// Closing the stream completes the HDFS file before put returns.
		try (FSDataOutputStream stream = hdfs.create(new org.apache.hadoop.fs.Path(path))) {
			stream.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		cluster.shutdown();
	}

	@Test
	void inputMovesHdfsFilesToTheFlow() throws Exception {
		put("/inbox/remote.txt", "from hdfs");
		assertEquals("from hdfs", Files.readString(YxeaiServer.awaitFile(server.dir.resolve("out/remote.txt"))));
		// The copy can appear before the source is deleted, hence the wait.
		Thread.sleep(1000);
		assertFalse(hdfs.exists(new org.apache.hadoop.fs.Path("/inbox/remote.txt")));
	}

	@Test
	void testConfigurationListsHdfsFilesOrFailsWhenDown() throws Exception {
		put("/listed/one.txt", "1");
		YxeaiServer.Client client = server.client();
		JsonNode result = client.testConfiguration("hdfsin-in", hdfsInput("listed", cluster.getNameNodePort()));
		assertEquals("ok", result.path("status").asText(), result.toString());
		assertTrue(result.path("files").toString().contains("one.txt"));
		// No namenode listens on a freePort port, so the check answers nok.
		JsonNode down = client.testConfiguration("hdfsin-in", hdfsInput("listed", YxeaiServer.freePort()));
		assertEquals("nok", down.path("status").asText());
	}
}
