/*
 * A flow processor node that Jackson stores with its class name under "@class" and that MapWorker
 * registers by its id. It chains a Processors set and an optional output processor, and it names
 * them as the parents of those parts. init registers the node, then initialises the output, then
 * creates the event bus for the id, then initialises the processors. doSaveConfig and addNew
 * change the state from JSON and then persist the whole configuration through
 * flowsManager.saveConfig. processFileFromTmp loads the pending messages from DBManager. It hands
 * each one to a flow executor's manager, or marks it as an error when its temporary file is gone.
 */
package com.yx.eai.server.types;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.Subscribe;
import com.yx.eai.server.YxeaiApplication;
import com.yx.eai.server.core.DBManager;
import com.yx.eai.server.core.ICommonElement;
import com.yx.eai.server.core.IOutputProcessor;
import com.yx.eai.server.core.MapWorker;
import com.yx.eai.server.core.processors.IProcessorsUser;
import com.yx.eai.server.core.processors.Processors;
import com.yx.eai.server.ioworker.EAIIOException;
import com.yx.eai.server.ioworker.out.NullOutputWorker;
import com.yx.eai.server.sockets.EnumObjectDTO;
import com.yx.eai.server.statics.MessagesUtils;
import com.yx.eai.server.threads.EAIEvt;
import com.yx.eai.server.threads.EnumTypeEvent;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.CLASS, property = "@class")
public class FlowProcessor implements ICommonElement, IProcessorsUser {
	Logger logger = LoggerFactory.getLogger(FlowProcessor.class);

	@JsonProperty
	private String id = "";
	@JsonProperty
	private String userName;
	@JsonProperty
	private String userDescription;
	@JsonProperty
	private EnumModeComponent modeComponent;
	@JsonProperty
	private IOutputProcessor outputProcessor;
	@JsonProperty
	private Processors processors;

	String idFather;

	/**
	 * Writes DISABLE into the field when it is null, so this getter never returns null.
	 */
	public EnumModeComponent getModeComponent() {
		if (modeComponent == null)
			modeComponent = EnumModeComponent.DISABLE;
		return modeComponent;
	}

	public void setModeComponent(EnumModeComponent modeComponent) {
		this.modeComponent = modeComponent;
	}

	public IOutputProcessor getOutputProcessor() {
		return outputProcessor;
	}

	public void setOutputProcessor(IOutputProcessor outputProcessor) {
		this.outputProcessor = outputProcessor;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserDescription() {
		return userDescription;
	}

	public void setUserDescription(String userDescription) {
		this.userDescription = userDescription;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Collects the processors' errors first, then the output processor's errors into the same
	 * list; processors must be set before this is called.
	 */
	public List<TypeErrorDescription> getListErrors(List<TypeErrorDescription> listError) {
		listError = processors.getListErrors(listError);
		if (outputProcessor != null) {
			listError = outputProcessor.getListErrors(listError);
		}
		return listError;
	}

	/**
	 * processors must be non-null here, and processors.init runs only after the event bus for this
	 * id has been created.
	 */
	public void init(String idFather) {
		this.idFather = idFather;
		MapWorker.addElement(id, this);
		if (outputProcessor != null) {
			outputProcessor.init(id);
		}
		MapWorker.createEventBus(id);
		processors.init(id);
	}

	public String getIdFather() {
		return idFather;
	}

	public void setIdFather(String idFather) {
		this.idFather = idFather;
	}

	/**
	 * A Guava EventBus subscriber: only OUTPUT_CHANGE_MODE_COMPONENT acts, and it restarts this
	 * processor through the flow executor that MapWorker finds for this id.
	 */
	@Subscribe
	public void getEvent(EAIEvt event) {
		if (event.evt == EnumTypeEvent.OUTPUT_CHANGE_MODE_COMPONENT) {
			MapWorker.getFlowExecutor(getId()).getFlowExecutorManager().startFlowProcessor(this);
		}

	}

	@Override
	public void doSaveConfig(String messageJSON) {
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = YxeaiApplication.flowsManager.mapper.readValue(messageJSON, Map.class);
			userDescription = (String) map.get("userDescription");
			userName = (String) map.get("userName");
			// The output processor is rebuilt only when the JSON has one and either none exists or
			// its "@class" differs from the current class name. For example, current class A with
			// incoming "@class" B builds a B instance and configures it from the re-serialised
			// sub-map. If EnumObjectDTO has no enum for the class, the old output stays.
			if ((map.get("outputProcessor") != null) && (outputProcessor == null
					|| !outputProcessor.getClass().getName().equals(((Map<?, ?>) map.get("outputProcessor")).get("@class")))) {
				@SuppressWarnings("unchecked")
				Map<String, String> mapOutputProcessor = (Map<String, String>) map.get("outputProcessor");
				EnumObjectDTO dto = EnumObjectDTO.getEnumFromClassname(mapOutputProcessor.get("@class"));
				if (dto != null) {
					IOutputProcessor element = (IOutputProcessor) dto.getInstance();
					String jsonOutput = YxeaiApplication.flowsManager.mapper
							.writeValueAsString(map.get("outputProcessor"));
					element.doSaveConfig(jsonOutput);
					outputProcessor = element;
				}
			}
			// An output whose id is still null counts as a new entry and is given the full message
			// JSON; if the JSON has no outputProcessor, the output is cleared.
			if (map.get("outputProcessor") != null && outputProcessor != null) {
				if (outputProcessor.getId() == null) { //nouvelle entree
					outputProcessor.addNew(id, messageJSON);
				}
			} else {
				outputProcessor = null;
			}
			// valueOf throws IllegalArgumentException for an unknown name, and that exception is
			// not caught here; a missing key falls back to DISABLE.
			if (map.get("modeComponent") != null) {
				modeComponent = EnumModeComponent.valueOf((String) map.get("modeComponent"));
			} else {
				modeComponent = EnumModeComponent.DISABLE;
			}
			YxeaiApplication.flowsManager.saveConfig();
		} catch (JsonProcessingException e) {
			logger.error(e.getLocalizedMessage(), e);
		}

	}

	@Override
	public String doTestConfig(String messageJSON) {
		return null;
	}

	@Override
	public ICommonElement addNew(String idFather, String json) {
		// Uses a fresh ObjectMapper, not flowsManager.mapper.
		ObjectMapper mapper = new ObjectMapper();
		try {
			@SuppressWarnings("unchecked")
			Map<String, String> map = mapper.readValue(json, Map.class);
			// The new node gets a random UUID, and its stored parent comes from the JSON key
			// "idFather", while the parent lookup below uses the idFather parameter.
			id = UUID.randomUUID().toString();
			this.idFather = map.get("idFather");
			userDescription = map.get("userDescription");
			userName = map.get("userName");
			// A new processor starts disabled, with an empty Processors set and a NullOutputWorker
			// output whose parent is this id.
			modeComponent = EnumModeComponent.DISABLE;

			processors = new Processors();
			processors.addNew(id, null);
			outputProcessor = NullOutputWorker.createInstance();
			outputProcessor.setIdFather(id);
			((FlowExecutor) MapWorker.getMap().get(idFather)).addFlowProcessor(this);
			MapWorker.getMap().put(id, this);
			YxeaiApplication.flowsManager.saveConfig();
			return this;
		} catch (JsonProcessingException e) {
			logger.error(e.getLocalizedMessage(), e);
		}
		return null;
	}

	@Override
	public void removeChildElement(String id) {

	}

	@Override
	public void restoreFileFromTmp(EAIMessage historiquefile) {
		logger.debug("Reprise fichier pour: " + historiquefile.toString());
		FlowExecutor flowExecutor = MapWorker.getFlowExecutor(historiquefile.getNoeudTraitement());
		flowExecutor.getFlowExecutorManager().addEAIMessagetoProcess(historiquefile, this);
	}

	public void processFileFromTmp() {
		// Without an output there is nowhere to deliver, so the reload is skipped.
		if (outputProcessor == null) {
			logger.info("processFileFromTmp() annulé pour " + this.getId() + " car sortie n'existe pas");
			return;
		}
		logger.debug("processFileFromTmp() pour " + this.getId());
		// Messages that the database still lists as pending for this processor id.
		List<EAIMessage> lstHistorique = DBManager.getInstance().getFileListToProcessFromProcessor(this.getId());
		MessagesUtils messagesUtils = new MessagesUtils();
		StandardFileSystemManager manager = new StandardFileSystemManager();
		String tmpAppDir = YxeaiApplication.curentConfiguration.getYxeaiSettings().getPathFileStore();
		try {
			manager.init();
			for (EAIMessage historiquefile : lstHistorique) {
				try {
					String strFile = messagesUtils.getFileTmpFromEAIMessage(historiquefile);
					// When the temporary file is found, the message is reloaded as a stream marked
					// as a reprise. When it is missing, the counter for the message's current
					// status drops by 1 and the ERROR counter rises by 1. The history row is then
					// set to ERROR/ENDPROCESSING with an error text.
					if (strFile != null) {
						historiquefile.setFilesource(manager.resolveFile(tmpAppDir + strFile));
						historiquefile.setTypeModeMessage(EAIMessage.EnumTypeModeMessage.Stream);
						historiquefile.setFilenameTemps(strFile);
						historiquefile.setReprise(true);
						this.restoreFileFromTmp(historiquefile);
					} else {
						//fichier inexistant
						DBManager.getInstance().updateCpt(historiquefile.getNoeudTraitement(),
								historiquefile.getStatusEAIMessage(), -1);
						DBManager.getInstance().updateCpt(historiquefile.getNoeudTraitement(), EnumStatusEAIMessage.ERROR,
								1);
						DBManager.getInstance().updateHistoriqueStatus(historiquefile.getId(), EnumStatusEAIMessage.ERROR,
								EnumPhaseEAIMessage.ENDPROCESSING);
						DBManager.getInstance().updateErrorMessageByJDBC(historiquefile.getId(),
								"Reprise du fichier impossible car fichier inexistant");
						logger.info("Reprise fichier impossible pour " + historiquefile.toString());

					}
				} catch (EAIIOException e) {
					// An EAIIOException skips only this message, and the loop goes on with the
					// next one.
					logger.error(historiquefile.toString() + e.getMessage(), e);
				}
			}

		} catch (FileSystemException e) {
			// A FileSystemException from init or resolveFile ends the whole loop, because the
			// inner catch handles only EAIIOException.
			logger.error(e.getMessage(), e);
		}

	}

	@Override
	public void setProcessors(Processors processors) {
		// Also registers the processors in MapWorker under their own id.
		this.processors = processors;
		MapWorker.getMap().put(processors.id, processors);
	}

	@Override
	public Processors getProcessors() {
		return processors;
	}

}
