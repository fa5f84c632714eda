/*
 * Starts a one-node Kafka broker in a child JVM, then a YxeaiServer whose flows read from it or
 * write to it, and checks the Kafka input and output workers end to end. startBroker has to run
 * before the server is built, because the worker settings embed the bootstrap address it sets. The
 * broker, the server and the temp folder are static and shared by every test, so records one test
 * produces stay on topics that other tests read. The kin flow writes each record of yxeai-in to
 * out/ under its offset. The other flows send file content to yxeai-out, and kbig gets a single
 * retry so that a refused record ends in error quickly.
 */
package com.yx.eai.server;

import static com.yx.eai.server.Flows.fileInput;
import static com.yx.eai.server.Flows.fileOutput;
import static com.yx.eai.server.Flows.flow;
import static com.yx.eai.server.Flows.map;
import static com.yx.eai.server.Flows.processor;
import static com.yx.eai.server.Flows.with;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 17 and 22: KafkaInputWorker and KafkaOutputWorker against a single-node KRaft broker.
 */
public class KafkaTest {
	/**
	 * Static, so one folder serves the whole class: broker config and logs, KRaft data and the
	 * server's base folder.
	 */
	@TempDir
	static Path dir;
	static Process broker;
	/**
	 * Host and port of the PLAINTEXT listener. It stays null until startBroker runs, so kafkaInput
	 * and kafkaOutput are only usable after it.
	 */
	static String bootstrap;
	static YxeaiServer server;

	/** The broker of the kafka_2.13 artifact, formatted then started in its own JVM. */
	static void startBroker() throws Exception {
		// Two distinct free ports are needed, one for clients and one for the KRaft controller
		// quorum. Both appear in the listeners line below.
		int port = YxeaiServer.freePort();
		int controllerPort = YxeaiServer.freePort();
		bootstrap = "localhost:" + port;
		Path config = dir.resolve("server.properties");
		// Node 1 is both broker and controller and votes only for itself. The replication factors
		// and min ISR of 1 are needed because there is one broker, without them the internal
		// offset and transaction topics could not be created. A zero rebalance delay lets the test
		// consumer get its partition at once, and auto-creation makes yxeai-in and yxeai-out exist
		// on first use.
		Files.writeString(config, String.join("\n", "process.roles=broker,controller", "node.id=1",
				"controller.quorum.voters=1@localhost:" + controllerPort,
				"listeners=PLAINTEXT://localhost:" + port + ",CONTROLLER://localhost:" + controllerPort,
				"advertised.listeners=PLAINTEXT://localhost:" + port, "controller.listener.names=CONTROLLER",
				"listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT", "log.dirs=" + dir.resolve("kafka-logs"),
				"offsets.topic.replication.factor=1", "transaction.state.log.replication.factor=1", "transaction.state.log.min.isr=1",
				"group.initial.rebalance.delay.ms=0", "num.partitions=1", "auto.create.topics.enable=true", ""));
		// Reuses this JVM's java binary and classpath, so the Kafka classes on the test classpath
		// supply StorageTool and kafka.Kafka.
		String java = System.getProperty("java.home") + "/bin/java";
		String classpath = System.getProperty("java.class.path");
		// A KRaft log folder has to be formatted with a cluster id before the broker starts. A
		// random id is used because the folder is new each run.
		Process format = new ProcessBuilder(java, "-cp", classpath, "kafka.tools.StorageTool", "format", "-t", Uuid.randomUuid().toString(),
				"-c", config.toString()).redirectErrorStream(true).redirectOutput(dir.resolve("format.log").toFile()).start();
		// A nonzero exit fails the setup, and the format log becomes the assertion message.
		assertEquals(0, format.waitFor(), Files.readString(dir.resolve("format.log")));
		// Not waited on for readiness. The later sends and polls allow up to 60 s, which covers
		// the broker's startup.
		broker = new ProcessBuilder(java, "-cp", classpath, "kafka.Kafka", config.toString()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("kafka.log").toFile()).start();
	}

	@BeforeAll
	static void start() throws Exception {
		// The broker comes first, because every Kafka worker setting below reads bootstrap.
		startBroker();
		Path base = dir.resolve("server");
		// kin consumes yxeai-in into out/ and kout sends upper-cased files from in/. kidle is
		// built with its running flag false and is only used for configuration testing. kbig sends
		// files from big/ with numberRetry 1 and putInErrorAfterMaxTry.
		server = new YxeaiServer(base, Flows.schema(
				flow("kin", true, kafkaInput(), map(),
						processor("kin-fp", fileOutput("kin-out", base.resolve("out"), "OK"))),
				flow("kout", true, fileInput("kout-in", base.resolve("in"), "*.txt"), map(),
						processor("kout-fp", kafkaOutput("kout-out", bootstrap), "return message.toUpperCase();")),
				flow("kidle", false, fileInput("kidle-in", base.resolve("idle"), "*.txt"), map(),
						processor("kidle-fp", kafkaOutput("kidle-out", bootstrap))),
				flow("kbig", true, fileInput("kbig-in", base.resolve("big"), "*.txt"), map(),
						processor("kbig-fp", with(kafkaOutput("kbig-out", bootstrap), "commonOutputOptions",
								map("numberRetry", 1, "timeBetwenRetry", 100, "putInErrorAfterMaxTry", true, "timeAfterMaxError", 100))))));
		// Prepares the folders of the two running file inputs before start.
		server.path("in");
		server.path("big");
		server.start();
	}

	/**
	 * One builder serves both the flow and the configuration test, so the tested settings match
	 * the live input.
	 */
	static Map<String, Object> kafkaInput() {
		return map("@class", "com.yx.eai.server.ioworker.in.KafkaInputWorker", "id", "kin-in", "bootstrapServers", bootstrap, "topic",
				"yxeai-in", "groupId", "yxeai", "clientId", "yxeai-in", "modeComponent", "OK");
	}

	/**
	 * servers can point an output at a port with no broker. Every output built here targets the
	 * topic yxeai-out.
	 */
	static Map<String, Object> kafkaOutput(String id, String servers) {
		return map("@class", "com.yx.eai.server.ioworker.out.KafkaOutputWorker", "id", id, "bootstrapServers", servers, "topic",
				"yxeai-out", "modeComponent", "OK");
	}

	@AfterAll
	static void stop() throws Exception {
		// The server is closed before the broker, and the wait for the broker JVM to exit is
		// bounded at 30 s.
		server.close();
		broker.destroy();
		broker.waitFor(30, TimeUnit.SECONDS);
	}

	@Test
	void inputMakesAMessageOfEachRecordNamedByItsOffset() throws Exception {
		Properties props = new Properties();
		props.put("bootstrap.servers", bootstrap);
		// Both serializers are given explicitly, so only bootstrap.servers has to be set. Records
		// are sent without a key.
		try (KafkaProducer<String, String> producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer())) {
			// get blocks until the broker acknowledges, for up to 60 s, which covers topic
			// auto-creation on first send.
			producer.send(new ProducerRecord<>("yxeai-in", "hello kafka")).get(60, TimeUnit.SECONDS);
			// The topic has one partition (num.partitions=1), so the first record has offset 0 and
			// lands in out/0, the next ones in out/1 and out/2.
			assertEquals("hello kafka", Files.readString(YxeaiServer.awaitFile(server.dir.resolve("out/0"))));
			// testing the input's configuration leaves it reading
			assertEquals("ok", server.client().testConfiguration("kin-in", kafkaInput()).path("status").asText());
			producer.send(new ProducerRecord<>("yxeai-in", "still read")).get(60, TimeUnit.SECONDS);
			assertEquals("still read", Files.readString(YxeaiServer.awaitFile(server.dir.resolve("out/1"))));
			// so does stopping and starting its flow
			YxeaiServer.Client client = server.client();
			// A stop then start of kin-thread must keep reading, so the third record still arrives
			// as out/2.
			client.send("ThreadAction", "kin-thread", "stop");
			assertEquals("false", client.threadStatus("kin-thread"));
			client.send("ThreadAction", "kin-thread", "start");
			assertEquals("true", client.threadStatus("kin-thread"));
			producer.send(new ProducerRecord<>("yxeai-in", "read after a restart")).get(60, TimeUnit.SECONDS);
			assertEquals("read after a restart", Files.readString(YxeaiServer.awaitFile(server.dir.resolve("out/2"))));
		}
	}

	@Test
	void outputSendsTheProcessedContentAsARecord() throws Exception {
		// kout picks this file up and its processor upper-cases it, so the record to find is "TO
		// KAFKA".
		Files.writeString(server.dir.resolve("in/to-kafka.txt"), "to kafka");
		Properties props = new Properties();
		props.put("bootstrap.servers", bootstrap);
		// A new group with earliest reset sees the record even if it was sent before the
		// subscription took effect.
		props.put("group.id", "test");
		props.put("auto.offset.reset", "earliest");
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
			consumer.subscribe(List.of("yxeai-out"));
			// Polls in 1 s slices for up to 60 s. found stays true once any record matches, so
			// other records on yxeai-out, such as test records sent by a configuration test, are
			// passed over.
			long end = System.currentTimeMillis() + 60000;
			boolean found = false;
			while (!found && System.currentTimeMillis() < end) {
				for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1))) {
					found |= record.value().equals("TO KAFKA");
				}
			}
			assertTrue(found);
		}
	}

	@Test
	void aRecordTheBrokerRefusesLeavesTheMessageInError() throws Exception {
		// over the producer's max.request.size of 1 MB
		Files.writeString(server.dir.resolve("big/big.txt"), "x".repeat(2 * 1024 * 1024));
		// Waits for an error message, or for PHASE 3 so the wait also ends if the send went
		// through. STATUS 99 and a RecordTooLarge message are then required.
		Map<String, Object> row = server.awaitRow("SELECT * FROM YXEAI.HISTORIQUEFILE WHERE NOEUD_TRAITEMENT = 'kbig-fp'",
				r -> r.get("ERROR_MESSAGE") != null || r.get("PHASE").equals(3));
		assertEquals(99, row.get("STATUS"));
		assertTrue(((String) row.get("ERROR_MESSAGE")).contains("RecordTooLarge"), (String) row.get("ERROR_MESSAGE"));
	}

	@Test
	void outputTestConfigurationSendsATestRecordOrTellsTheBrokerIsDown() throws Exception {
		YxeaiServer.Client client = server.client();
		// Allows 90 s per call, so the producer has time to send or to give up on an absent
		// broker.
		client.timeoutMillis = 90000;
		assertEquals("ok", client.testConfiguration("kout-out", kafkaOutput("kout-out", bootstrap)).path("status").asText());
		// an output that has not sent yet tests the settings it is given (a live one keeps its producer's)
		JsonNode down = client.testConfiguration("kidle-out", kafkaOutput("kidle-out", "localhost:" + YxeaiServer.freePort()));
		// freePort returns a port with nothing listening, so nok and a non-empty exception are
		// expected. kidle-out is used because its flow never ran.
		assertEquals("nok", down.path("status").asText());
		assertTrue(down.path("exception").asText().length() > 0);
	}
}
