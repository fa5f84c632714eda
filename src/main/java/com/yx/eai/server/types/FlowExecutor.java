/*
 * One executor node in a configuration tree. It owns a ThreadWorker and an ordered list of
 * FlowProcessor children, registers itself in MapWorker under its id, and points to its parent
 * through idFather. init wires a tree that is already loaded, and addNew builds a new node,
 * attaches it to its FlowsSchema parent and saves the configuration. doReprocessMessage reloads
 * stored messages and queues each one on the processor named by its noeudTraitement.
 */
package com.yx.eai.server.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.yx.eai.server.YxeaiApplication;
import com.yx.eai.server.core.DBManager;
import com.yx.eai.server.core.FlowExecutorManager;
import com.yx.eai.server.core.ICommonElement;
import com.yx.eai.server.core.MapWorker;
import com.yx.eai.server.ioworker.EAIIOException;
import com.yx.eai.server.statics.MessagesUtils;
import com.yx.eai.server.threads.ThreadWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.CLASS, property = "@class")
public class FlowExecutor implements ICommonElement {
	Logger logger = LoggerFactory.getLogger(FlowExecutor.class);
	@JsonProperty
	private String id = "";

	private String idFather = "";

	@JsonProperty
	private String userName = "";
	@JsonProperty
	private String userDescription = "";

	@JsonProperty
	private ThreadWorker threadWorker;

	@JsonProperty
	private FlowExecutorSettings settings;
	
	@JsonProperty
	private List<FlowProcessor> flowsProcessor = new ArrayList<FlowProcessor>();
	
	
	/**
	 * Set only by addNew or setFlowExecutorManager; doReprocessMessage calls it, so one of these
	 * must run first.
	 */
	FlowExecutorManager flowExecutorManager;

	public ThreadWorker getThreadWorker() {
		return threadWorker;
	}

	public void setThreadWorker(ThreadWorker threadWorker) {
		this.threadWorker = threadWorker;
	}
	
	
	public FlowExecutorManager getFlowExecutorManager() {
		return flowExecutorManager;
	}

	public void setFlowExecutorManager(FlowExecutorManager flowExecutorManager) {
		this.flowExecutorManager = flowExecutorManager;
	}

	public List<FlowProcessor> getFlowsProcessor() {
		return flowsProcessor;
	}

	public void setFlowsProcessor(List<FlowProcessor> flowsProcessor) {
		this.flowsProcessor = flowsProcessor;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}
	

	/**
	 * Passes one list through the ThreadWorker and then through each non-null processor in order,
	 * each call returning the list for the next, so errors accumulate in that order.
	 */
	public List<TypeErrorDescription> getListErrors(List<TypeErrorDescription> listError) {
		listError = threadWorker.getListErrors(listError);
		for (FlowProcessor flowProcessor : flowsProcessor) {
			if (flowProcessor != null)
				listError = flowProcessor.getListErrors(listError);
		}
		return listError;
	}

	
	@Override
	public void init(String idFather) {
		this.idFather = idFather;
		MapWorker.addElement(this.id, this);
		threadWorker.init(this.id);
		for (FlowProcessor flowProcessor : flowsProcessor) {
			flowProcessor.init(this.id);
		}
	}

	@Override
	public String getIdFather() {
		return this.idFather;
	}

	@Override
	public void setIdFather(String idFather) {
		this.idFather = idFather;
	}

	public void addFlowProcessor(FlowProcessor flowProcessor) {
		this.flowsProcessor.add(flowProcessor);
	}

	@Override
	public ICommonElement addNew(String idFather, String json) {
		id = UUID.randomUUID().toString();
		this.idFather = idFather;
		threadWorker = new ThreadWorker();
		threadWorker.addNew(id, json);

		settings = new FlowExecutorSettings();
		flowExecutorManager = new FlowExecutorManager(this);

		((FlowsSchema)MapWorker.getMap().get(idFather)).addFlowExecutor (this);
		// The parent must already be in MapWorker as a FlowsSchema for the cast above to work;
		// registering under the new UUID here comes before the configuration is saved.
		MapWorker.getMap().put(id, this);
		YxeaiApplication.flowsManager.saveConfig();
		return this;
	}

	@Override
	public void removeChildElement(String id) {
		// Removes only the first processor with that id; breaking right after the removal keeps
		// the for-each iterator from stepping over the changed ArrayList, which would throw
		// ConcurrentModificationException.
		for (FlowProcessor flowProcessor : flowsProcessor) {
			if (flowProcessor.getId().compareTo(id) == 0) {
				flowsProcessor.remove(flowProcessor);
				break;
			}
		}
	}

	@Override
	public void doSaveConfig(String messageJSON) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			// The raw map holds "settings" as a nested object, so it is written back to text and
			// read again as FlowExecutorSettings.
			Map<String, String> map = mapper.readValue(messageJSON, Map.class);
			
			// A missing key resets the field to an empty string instead of keeping its old value.
			userDescription = map.get("userDescription") == null ? "" : map.get("userDescription");
			userName = map.get("userName") == null ? "" : map.get("userName");
					
			if (map.get("settings") != null) {
				settings = mapper.readValue(
						mapper.writeValueAsString(map.get("settings")), FlowExecutorSettings.class);
			}
			if (map.get("threadWorker") != null) {
				// The ThreadWorker receives the whole message, not just the threadWorker
				// sub-object.
				threadWorker.doSaveConfig(messageJSON);
			}

			// Reached only when parsing succeeds; a JsonProcessingException is logged and nothing
			// is saved.
			YxeaiApplication.flowsManager.saveConfig();
		} catch (JsonProcessingException e) {
			logger.error(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public String doTestConfig(String messageJSON) {
		return null;
	}

	public FlowExecutorSettings getSettings() {
		return settings;
	}

	public void setSettings(FlowExecutorSettings settings) {
		this.settings = settings;
	}

	
	@Override
	public void restoreFileFromTmp(EAIMessage historiquefile){
		logger.warn(getClass().getName() + " restoreFileFromTmp() non implémenté");
	}

	/**
	 * Each message is handled on its own: one with no temporary file is skipped, an EAIIOException
	 * is logged before the loop moves on, and a message whose noeudTraitement matches no processor
	 * id is not queued.
	 */
	public void doReprocessMessage(List<Long> idHistoriqueMessage) {
		List<EAIMessage> messages = DBManager.getInstance().getHistoriqueMessage(idHistoriqueMessage);
		
		if (messages == null || messages.size()<1 ) {
			logger.error("doReprocessMessage(): liste de message vide");
		}
		
		MessagesUtils messagesUtils= new MessagesUtils();
		for (EAIMessage message : messages) {
			logger.error("doReprocessMessage(): traitement message "+ message.getId());
			try {
				String strFile = messagesUtils.getFileTmpFromEAIMessage(message);
				if (strFile != null) {
					message.setFilenameTemps(strFile);
					// recherche le processor consernée
					for (FlowProcessor flowProcessor: flowsProcessor) {
						if(flowProcessor.getId().compareTo(message.getNoeudTraitement()) == 0) {
							logger.debug("ajout du message " + message.getId() + "à reprendre au processor: "+ flowProcessor.getId()  );
							flowExecutorManager.addEAIMessagetoProcess(message, flowProcessor);
							break;
						}
					}
				}
			} catch (EAIIOException e) {
				logger.error(e.getLocalizedMessage(),e);	
			}
		}
		
	}

	@Override
	public EnumModeComponent getModeComponent() {
		return null;
	}

	
	
}
