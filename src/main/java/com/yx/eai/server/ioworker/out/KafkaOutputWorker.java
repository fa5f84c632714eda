/*
 * Sends each outgoing message as a single UTF-8 string record to a configured Kafka topic. The
 * producer is created lazily by openSession from the worker's own settings and kept in a field
 * across messages. copyFile opens the session itself before sending. For each message, copyFile
 * broadcasts start and end events on the websocket server, computes a digest of the text and
 * stores it in the database against the message's history entry. testRemotePath checks a
 * configuration by sending a test record through a separate producer and reports ok or nok in a
 * map.
 */
package com.yx.eai.server.ioworker.out;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.yx.eai.commons.Utils;
import com.yx.eai.server.YxeaiApplication;
import com.yx.eai.server.core.DBManager;
import com.yx.eai.server.core.MapWorker;
import com.yx.eai.server.ioworker.EAIIOException;
import com.yx.eai.server.ioworker.ErrorManagement;
import com.yx.eai.server.ioworker.in.SambaObjectToProcess;
import com.yx.eai.server.sockets.AnnotatedEchoServer;
import com.yx.eai.server.sockets.EnumFunctionOfWebsocket;
import com.yx.eai.server.threads.EAIStopOperation;
import com.yx.eai.server.types.EAIMessage;
import com.yx.eai.server.types.EnumModeComponent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;

import org.apache.commons.io.IOUtils;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.CLASS, property = "@class")
public class KafkaOutputWorker extends StandardOutputWorker<KafkaOutputWorker, SambaObjectToProcess> implements StandardOutputData {

    @JsonIgnore
    Logger logger = LoggerFactory.getLogger(KafkaOutputWorker.class);

    @JsonIgnore
    private Properties props = new Properties();
    @JsonIgnore
    private Producer<String, String> producer;
    @JsonIgnore
    ErrorManagement errorManagement = new ErrorManagement();
    @JsonIgnore
    private final Semaphore available = new Semaphore(1, true);
    @JsonProperty
    private String topic;
    @JsonProperty
    private String bootstrapServers;
    /**
     * These producer settings are copied as-is into the producer properties as retries, batch.size
     * in bytes, linger.ms in milliseconds and buffer.memory in bytes. The defaults apply when the
     * JSON omits them; for example, a 1 ms linger lets records sent within that window share one
     * batch.
     */
    @JsonProperty
    private Integer retries = 0;
    @JsonProperty
    private Integer batchSize = 16384;
    @JsonProperty
    private Integer lingerMs = 1;
    @JsonProperty
    private Integer bufferMemory = 33554432;


    @JsonIgnore
    @Override
    public void init(String idFather) {
        this.idFather = idFather;
        // Registers the worker in MapWorker under getId(), so the id must already be set by
        // deserialization, copyData or copyFields.
        MapWorker.addElement(getId(), this);
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public ErrorManagement getErrorManagement() {
        return errorManagement;
    }

    public void setErrorManagement(ErrorManagement errorManagement) {
        this.errorManagement = errorManagement;
    }

    public Semaphore getAvailable() {
        return available;
    }


    @Override
    public String getIdFather() {
        return idFather;
    }

    @Override
    public void setIdFather(String idFather) {
        this.idFather = idFather;
    }

    @Override
    public String getId() {
        return id;
    }

    public Integer getSizeMaxModeSmallBlockKO() {
        return sizeMaxModeSmallBlockKO;
    }

    public void setSizeMaxModeSmallBlockKO(Integer sizeMaxModeSmallBlockKO) {
        this.sizeMaxModeSmallBlockKO = sizeMaxModeSmallBlockKO;
    }

    @Override
    public KafkaOutputWorker deserialize(String messageJSON) throws JsonProcessingException {
        // Uses the application's shared mapper, where the @class property carries the concrete
        // type and unknown properties are ignored.
        return YxeaiApplication.flowsManager.mapper.readValue(messageJSON, KafkaOutputWorker.class);
    }



    @Override
    public void copyData(KafkaOutputWorker source) {
        // A source without an id gets a fresh random UUID, so the copy can always be looked up by
        // id.
        this.id = source.getId();
        if (this.id == null) {
            this.id = UUID.randomUUID().toString();
        }
        this.idFather = source.idFather;
        this.setModeComponent(source.getModeComponent());

        this.batchSize = source.batchSize;
        this.bootstrapServers = source.bootstrapServers;
        this.bufferMemory = source.bufferMemory;
        this.lingerMs = source.lingerMs;
        this.retries = source.retries;
        this.topic = source.topic;
    }

    @Override
    public void copyFields(Map<String, Object> map) {

        if (map.get("id") == null) {
            this.id = UUID.randomUUID().toString();
        } else this.id = (String) map.get("id");
        this.idFather = (String) map.get("idFather");

        if (map.get("modeComponent") == null) {
            this.modeComponent = EnumModeComponent.DISABLE;
        } else {
            // modeComponent arrives as an ordinal held in a string, so "1" selects
            // EnumModeComponent.values()[1]; a non-numeric string or a non-String value falls back
            // to DISABLE.
            try {
                this.modeComponent = EnumModeComponent.values()[Integer.parseInt((String) map.get("modeComponent"))];
            } catch (final NumberFormatException | ClassCastException e) {
                this.modeComponent = EnumModeComponent.DISABLE;
            }
        }

        // Unlike modeComponent, the numeric settings are cast directly, so the map must hold
        // Integer values. A missing key sets the field to null rather than keeping its default.
        this.batchSize = (Integer) map.get("batchSize");
        this.bootstrapServers = (String) map.get("bootstrapServers");
        this.bufferMemory = (Integer) map.get("bufferMemory");
        this.lingerMs = (Integer) map.get("lingerMs");
        this.retries = (Integer) map.get("retries");
        this.topic = (String) map.get("topic");

    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void openSession(KafkaOutputWorker data) throws EAIIOException {
        // Only the first call builds the producer; later calls keep the existing one and ignore
        // data, even when data carries other settings.
        if (producer != null) {
            return;
        }

        props.put("bootstrap.servers", data.bootstrapServers);
        // With acks=all, the broker acknowledges a record only once all in-sync replicas have it,
        // and that acknowledgement is what the blocking get() in copyFile waits for.
        props.put("acks", "all");
        props.put("retries", data.retries);
        props.put("batch.size", data.batchSize);
        props.put("linger.ms", data.lingerMs);
        props.put("buffer.memory", data.bufferMemory);
        // The String serializers match the Producer<String, String> type; copyFile sends its
        // records without a key.
        props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        producer = new KafkaProducer<>(props);
    }

    @Override
    public void closeSession(KafkaOutputWorker data) throws EAIIOException {
        if (producer == null) {
            return;
        }
        // flush pushes batched records out before close. The field is not reset here, so a later
        // openSession returns early and copyFile's IllegalStateException path rebuilds the
        // producer.
        producer.flush();
        producer.close();
    }

    @Override
    public void copyFile(EAIMessage message, String filename) throws EAIIOException, EAIStopOperation {
        HashMap<String, String> mapEventEAI = new HashMap<String, String>();

        try {
            openSession(this);
            mapEventEAI.put("operation", "filewritestart");
            mapEventEAI.put("filename", filename);
            AnnotatedEchoServer.broadcastMessage(id, EnumFunctionOfWebsocket.EventEAI.getValueOfEnum(), mapEventEAI);

            String strMessage;
            String digest = "";
            // When the message has neither data nor a file source, nothing is sent, but the empty
            // digest is still stored and both events are still broadcast.
            if (message.getData() != null || message.getFilesource() != null) {
                // the processors' result when they ran, else the stored file
                strMessage = message.getData() != null ? new String(message.getData(), StandardCharsets.UTF_8)
                        : IOUtils.toString(message.getFilesource().getContent().getInputStream(), StandardCharsets.UTF_8);
                // filesize counts characters, not bytes, so the text "é" reports 1 although it
                // takes 2 bytes in UTF-8.
                mapEventEAI.put("filesize", Integer.toString(strMessage.length()));
                digest = Utils.digestString(strMessage);
                try {
                    // waits for the broker's acknowledgement, so a rejected record is an error
                    producer.send(new ProducerRecord<>(topic, strMessage)).get();
                } catch (IllegalStateException e) {
                    // producer already closed: reopen it and send again
                    if (producer != null) {
                        // Closing the producer and nulling the field lets openSession pass its
                        // null check and build a new producer from the current settings.
                        producer.close();
                        producer = null;
                    }
                    openSession(this);
                    producer.send(new ProducerRecord<>(topic, strMessage)).get();

                }
            }
            mapEventEAI.put("digest", digest);
            DBManager.getInstance().updateDigest(message.getIdHistorique(), digest);

            mapEventEAI.put("operation", "filewriteend");
            AnnotatedEchoServer.broadcastMessage(id, EnumFunctionOfWebsocket.EventEAI.getValueOfEnum(), mapEventEAI);
        } catch (IOException | InterruptedException | ExecutionException e) {
            throw new EAIIOException(e.getMessage(), e);
        }
    }

    @Override
    Map<String, String> testRemotePath(KafkaOutputWorker data) {
        Map<String, String> mapRet = new HashMap<>();
        KafkaProducer<String, String> producerTest;
        try {
            // openSession fills props from data only when this worker has no producer yet;
            // otherwise props still holds the settings from the earlier open.
            openSession(data);
            // A second producer built from the same props sends the test, so the test writes a
            // real record with key and value "Test" to data's topic.
            producerTest = new KafkaProducer<>(props);
            // waits for the broker's acknowledgement, so a broker that is down answers nok
            producerTest.send(new ProducerRecord<>(data.topic, "Test", "Test")).get();
            producerTest.flush();
            producerTest.close();
            mapRet.put("details","test ok");
            mapRet.put("status", "ok");
        } catch (Exception e) {
            mapRet.put("exception", e.getMessage());
            mapRet.put("status", "nok");
            logger.error(e.getMessage(), e);
        } finally {
            try {
                // Closes this worker's producer after the test, whatever its result.
                closeSession(data);
            } catch (EAIIOException e) {
                mapRet.put("exception", e.getMessage());
                mapRet.put("status", "nok");
                logger.error(e.getMessage(), e);
            }
        }
        return mapRet;
    }

    @Override
    boolean getMakeBackupFile() {
        // Output goes to a topic, so no backup file is requested.
        return false;
    }
}
