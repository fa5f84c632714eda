/*
 * Polls a Kafka topic for string records and turns each record into a file in the local file
 * store, recording each reception in the history database. A single KafkaConsumer is created
 * lazily by openSession and reused until stopProcessor or closeSession closes it. getListOfObject
 * polls that consumer and wraps each record in a KafkaObjectToProcess, and doCopyFile then streams
 * the record value through UtilsCopy into a temporary file and builds the EAIMessage.
 * Configuration arrives through Jackson, copyData, copyFields or addNew, and init registers the
 * worker in MapWorker before the inherited initialisation runs.
 */
package com.yx.eai.server.ioworker.in;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.yx.eai.commons.UtilsCopy;
import com.yx.eai.server.YxeaiApplication;
import com.yx.eai.server.core.DBManager;
import com.yx.eai.server.core.FlowExecutorManager;
import com.yx.eai.server.core.ICommonElement;
import com.yx.eai.server.core.MapWorker;
import com.yx.eai.server.ioworker.EAIIOException;
import com.yx.eai.server.ioworker.ErrorManagement;
import com.yx.eai.server.statics.MessagesUtils;
import com.yx.eai.server.threads.EAIStopOperation;
import com.yx.eai.server.threads.ThreadWorker;
import com.yx.eai.server.types.EAIMessage;
import com.yx.eai.server.types.EnumModeComponent;
import com.yx.eai.server.types.EnumPhaseEAIMessage;
import com.yx.eai.server.types.EnumStatusEAIMessage;
import com.yx.eai.server.types.FlowExecutor;
import com.yx.eai.server.types.TypeErrorDescription;
import com.yx.eai.server.types.TypeMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class KafkaInputWorker extends StandardInputWorker<KafkaInputWorker, KafkaObjectToProcess> implements StandardInputData {
	@JsonIgnore
	Logger logger = LoggerFactory.getLogger(KafkaInputWorker.class);
	/**
	 * Filled only when openSession builds a new consumer, and reused for every later build.
	 */
	@JsonIgnore
	private Properties props = new Properties();
	/**
	 * Null until openSession runs, and set back to null on close so that the next openSession
	 * builds a fresh consumer.
	 */
	@JsonIgnore
	private Consumer<String, String> consumer;
	/**
	 * A fair semaphore with a single permit, exposed through getAvailable; no method of this class
	 * acquires it.
	 */
	@JsonIgnore
	private final Semaphore available = new Semaphore(1, true);

	@JsonProperty
	private String id;
	@JsonProperty
	private String idFather;
	@JsonProperty
	private String topic;
	@JsonProperty
	private String bootstrapServers;
	@JsonProperty
	private Integer retries = 0;
	@JsonProperty
	private Integer batchSize = 16384;
	@JsonProperty
	private Integer lingerMs = 1;
	@JsonProperty
	private Integer bufferMemory = 33554432;
	@JsonProperty
	private String clientId;
	@JsonProperty
	private String groupId;
	@JsonProperty
	EnumModeComponent modeComponent;
	
	/**
	 * Set by init from the flow executor that MapWorker holds for this id, and written as the flow
	 * key in the history rows that doCopyFile inserts.
	 */
	private String idFlowExecutor = "";

	private UtilsCopy utilsCopy;
	
	public KafkaInputWorker() {
		
	}

	/**
	 * The worker is put into MapWorker under its id before its flow executor is looked up by that
	 * same id. The event bus keyed by the id is created only after super.init has run.
	 */
	@Override
	public void init(String idFather) {
		this.idFather = idFather;
		MapWorker.addElement(id, this);
		idFlowExecutor = MapWorker.getFlowExecutor(id).getId();
		super.init(idFather);
		MapWorker.createEventBus(getId());
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getIdFather() {
		return idFather;
	}
	
	@Override
	public void setIdFather(String idFather) {
		this.idFather = idFather;
	}
	
	/**
	 * A source without an id gets a fresh random UUID, so a copy never carries a null id.
	 */
	@Override
	public void copyData(KafkaInputWorker source) {
		id = source.getId();
		if(id == null) {
			id = UUID.randomUUID().toString();
		}
		idFather = source.idFather;
		this.setModeComponent(source.getModeComponent());
		this.batchSize = source.batchSize;
		this.bootstrapServers = source.bootstrapServers;
		this.bufferMemory = source.bufferMemory;
		this.lingerMs = source.lingerMs;
		this.retries = source.retries;
		this.topic = source.topic;
		this.clientId = source.clientId;
		this.groupId = source.groupId;
	}

	/**
	 * Gives this worker a new UUID, then looks for the flow whose thread worker id equals
	 * idFather. If a FlowExecutorManager is running for that flow, it is stopped; the worker is
	 * then attached, registered in MapWorker and the configuration is saved. Only the first
	 * matching flow is handled. If no flow matches, the worker is still returned but is attached
	 * nowhere. A parse failure or an interruption returns null.
	 */
	@Override
	public ICommonElement addNew(String idFather, String json) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			Map<String, Object> map = mapper.readValue(json, Map.class);
			id = UUID.randomUUID().toString();
			this.idFather = idFather;
			// Numeric settings are cast straight to Integer, so they must be JSON integers; an
			// absent key leaves the field null.
			batchSize = (Integer) map.get("batchSize");
			bootstrapServers = (String) map.get("bootstrapServers");
			bufferMemory = (Integer) map.get("bufferMemory");
			lingerMs = (Integer) map.get("lingerMs");
			retries = (Integer) map.get("retries");
			topic = (String) map.get("topic");
			clientId = (String) map.get("clientId");
			groupId = (String) map.get("groupId");
			for (FlowExecutor flowExecutor : YxeaiApplication.flowsManager.flowsSchema.getFlows()) {
				if (flowExecutor.getThreadWorker().getId().compareTo(idFather) != 0)
					continue;
				ThreadWorker tw = flowExecutor.getThreadWorker();
				FlowExecutorManager fm = FlowExecutorManager.mapIdThreadFlowExecutorManager.get(tw.id);
				if (fm != null) {
					fm.stop();
				}
				tw.addInputWorker(this);
				MapWorker.getMap().put(this.id, this);
				YxeaiApplication.flowsManager.saveConfig();
				break;
			}
		} catch (JsonProcessingException | InterruptedException e) {
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}
		return this;
	}

	@Override
	public void removeChildElement(String id) {
	}

	/**
	 * Closes and drops the consumer so that the next openSession reconnects with the current
	 * settings.
	 */
	@Override
	public void stopProcessor() {
		if(consumer != null) {
			consumer.close();
			consumer = null;
		}
		
	}

	/**
	 * Writes the record value, encoded as UTF-8, into a randomly named file under the file store
	 * path plus tmpProcessorDir. An INPROCESS history row is inserted first, and its id becomes
	 * the message id. The record offset becomes the original filename, and the digest returned by
	 * the copy is stored on both the message and the history row.
	 */
	@Override
	public EAIMessage doCopyFile(KafkaObjectToProcess dataSource, EAIMessage message, String tmpProcessorDir) throws EAIStopOperation, EAIIOException {
		// -1 means no history row exists yet, so the error path marks a row as ERROR only when one
		// was actually inserted.
		long idMouvement = -1;
		try {
			// build the target file
			String tmpFilename = UUID.randomUUID().toString();
			// The parts are joined without separators, so tmpProcessorDir must end with one: store
			// /data/ plus dir in/ gives /data/in/ followed by the UUID.
			String tmpFullPathFile = YxeaiApplication.curentConfiguration.getYxeaiSettings().getPathFileStore() + tmpProcessorDir + tmpFilename;
			StandardFileSystemManager manager = new StandardFileSystemManager();
			manager.init();
			FileObject tmpFile = manager.resolveFile(tmpFullPathFile);
			// register the reception in the historic
			idMouvement = DBManager.getInstance().insertHistorique(null, idFlowExecutor, null, getId(), dataSource.getNameOfObject(), tmpProcessorDir + tmpFilename,
					EnumPhaseEAIMessage.INPROCESS);
			// Makes sure the consumer exists; this does nothing once a consumer is open.
			openSession(this);
			utilsCopy = new UtilsCopy(getThreadId());
			String digest = utilsCopy.copyByStream(MapWorker.getEventBus(getThreadId()),getId(), Long.toString(idMouvement), -1L, 
					new ByteArrayInputStream(dataSource.getReferenceObject().value().getBytes(StandardCharsets.UTF_8)), 
					tmpFile.getContent().getOutputStream(), 
					MapWorker.getFlowExecutor(getId()).getSettings().sizeMaxModeSmallBlockKO, null, false);
			message = new EAIMessage(id, tmpFile, TypeMessage.FILE);
			message.setId(idMouvement);
			message.setOriginalFilename(Long.toString(dataSource.record.offset()));
			message.setDigest(digest);
			DBManager.getInstance().updateDigest(idMouvement, digest);
			logger.info("fichier copié: " + message.getOriginalFilename() + " digest:" + digest);
			manager.close();
		} catch (IOException | EAIIOException e) {
			logger.error(e.getLocalizedMessage(), e);
			if (idMouvement > 0) DBManager.getInstance().updateHistoriqueStatus(idMouvement, EnumStatusEAIMessage.ERROR, null);
			throw new EAIIOException(e.getLocalizedMessage(), e);
		}
		return message;
	}

	@Override
	public void restoreFileFromTmp(EAIMessage historiquefile) {
		MessagesUtils messagesUtils = new MessagesUtils();
		messagesUtils.restoreFileFromTmp(MapWorker.getFlowExecutor(id).getFlowExecutorManager(), getId(), historiquefile);
	}


	/**
	 * A fixed value of 1000 that no configuration field changes.
	 */
	@Override
	public int getRefreshTime() {
		return 1000;
	}

	@Override
	public ErrorManagement getErrorManagement() {
		return errorManagement;
	}

	/**
	 * Matches only this worker's own id, since the worker has no child elements to search.
	 */
	@Override
	public Object getById(String id) {
		if (this.id.compareTo(id) == 0) {
			return this;
		} else {
			return null;
		}
	}
	
	@Override
	public List<TypeErrorDescription> getListErrors(List<TypeErrorDescription> listError) {
		return this.errorManagement.getListErrors(listError);
	}

	@Override
	public void processRemoveFileReaded(KafkaObjectToProcess f) {

	}

	/**
	 * modeComponent is read as a string holding an enum ordinal, so "1" selects the second
	 * EnumModeComponent constant. A missing value, a non-numeric string or a value that is not a
	 * string falls back to DISABLE.
	 */
	@Override
	public void copyFields(Map<String, Object> map) {
		if (map.get("id") == null) {
			id = UUID.randomUUID().toString();
		} else {
			id = (String) map.get("id");
		}
		idFather = (String) map.get("idFather");
		if (map.get("modeComponent") == null) {
			modeComponent = EnumModeComponent.DISABLE;
		} else {
			try {
				modeComponent = EnumModeComponent.values()[Integer.parseInt((String) map.get("modeComponent"))];
			} catch (NumberFormatException | ClassCastException e) {
				modeComponent = EnumModeComponent.DISABLE;
			}
		}
		batchSize = (Integer) map.get("batchSize");
		bootstrapServers = (String) map.get("bootstrapServers");
		bufferMemory = (Integer) map.get("bufferMemory");
		lingerMs = (Integer) map.get("lingerMs");
		retries = (Integer) map.get("retries");
		topic = (String) map.get("topic");
		clientId = (String) map.get("clientId");
		groupId = (String) map.get("groupId");
	}

	@Override
	public KafkaInputWorker deserialize(String messageJSON) throws JsonProcessingException {
		return YxeaiApplication.flowsManager.mapper.readValue(messageJSON, KafkaInputWorker.class);
	}
	
	/**
	 * Opens the consumer if needed, then polls once, waiting up to 100 ms. An empty poll yields an
	 * empty list, and any throwable raised while polling is wrapped in an EAIIOException.
	 */
	@Override
	public List<KafkaObjectToProcess> getListOfObject(KafkaInputWorker data) throws IOException, EAIIOException {
		this.openSession(this);
		logger.debug("KafkaInputWorker getListOfObject()");
		List<KafkaObjectToProcess> filesRet = new ArrayList<KafkaObjectToProcess>();
		try {
			final ConsumerRecords<String, String> records = consumer.poll(Duration.ofMillis(100));
			for (final ConsumerRecord<String, String> record : records) {
				KafkaObjectToProcess object = new KafkaObjectToProcess();
				object.setReferenceObject(record);
				logger.debug("KafkaInputWorker find record: " + record.key());
				filesRet.add(object);
			}
		} catch (Throwable e) {
			logger.debug(e.getMessage(), e);
			throw new EAIIOException(e.getMessage(), e);

		}
		return filesRet;
	}

	/**
	 * Returns at once when a consumer already exists, so settings changed later take effect only
	 * after closeSession. Keys and values are read as strings. A group with no committed offset
	 * starts from the earliest available record.
	 */
	@Override
	public void openSession(KafkaInputWorker data) throws EAIIOException {
		if(consumer != null) {
			return;
		}
		props.put("bootstrap.servers", data.bootstrapServers);
		props.put("group.id", data.getGroupId());
		props.put("client.id", data.clientId);
		props.put("auto.offset.reset", "earliest");
		props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		logger.debug("openSession()" + props.toString());
		consumer = new KafkaConsumer<String, String>(props);
		consumer.subscribe(Collections.singletonList(data.topic));
	}

	@Override
	public void closeSession() throws EAIIOException {
		if (consumer != null) {
			consumer.close();
			consumer = null;
		}
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getBootstrapServers() {
		return bootstrapServers;
	}

	public void setBootstrapServers(String bootstrapServers) {
		this.bootstrapServers = bootstrapServers;
	}

	public Integer getRetries() {
		return retries;
	}

	public void setRetries(Integer retries) {
		this.retries = retries;
	}

	public Integer getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(Integer batchSize) {
		this.batchSize = batchSize;
	}

	public Integer getLingerMs() {
		return lingerMs;
	}

	public void setLingerMs(Integer lingerMs) {
		this.lingerMs = lingerMs;
	}

	public Integer getBufferMemory() {
		return bufferMemory;
	}

	public void setBufferMemory(Integer bufferMemory) {
		this.bufferMemory = bufferMemory;
	}

	public String getIdFlowExecutor() {
		return idFlowExecutor;
	}

	public void setIdFlowExecutor(String idFlowExecutor) {
		this.idFlowExecutor = idFlowExecutor;
	}
	
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public Semaphore getAvailable() {
		return available;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}
	
	@Override
	public EnumModeComponent getModeComponent() {
		return modeComponent;
	}

	public void setModeComponent(EnumModeComponent modeComponent) {
		this.modeComponent = modeComponent;
	}

}
