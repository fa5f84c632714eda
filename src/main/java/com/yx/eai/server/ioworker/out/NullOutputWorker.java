/*
 * An output stage that writes nothing. doProcessMessage only broadcasts a "filewriteend" websocket
 * event under the worker's id and returns the message unchanged. The configuration is just an id
 * and a parent id. doSaveConfig reads them under a one-permit semaphore, attaches the worker to
 * its parent when that parent is a FlowProcessor registered in MapWorker, then persists the flows
 * configuration. init and addNew register the worker in MapWorker by id.
 */
package com.yx.eai.server.ioworker.out;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.yx.eai.server.YxeaiApplication;
import com.yx.eai.server.core.ICommonElement;
import com.yx.eai.server.core.IOutputProcessor;
import com.yx.eai.server.core.MapWorker;
import com.yx.eai.server.ioworker.EAIIOException;
import com.yx.eai.server.ioworker.ErrorManagement;
import com.yx.eai.server.sockets.AnnotatedEchoServer;
import com.yx.eai.server.sockets.EnumFunctionOfWebsocket;
import com.yx.eai.server.types.EAIMessage;
import com.yx.eai.server.types.EnumModeComponent;
import com.yx.eai.server.types.FlowProcessor;
import com.yx.eai.server.types.TypeErrorDescription;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.CLASS, property = "@class")
public class NullOutputWorker implements IOutputProcessor, ICommonElement {
	@JsonProperty
	String id;
	@JsonProperty
	String idFather;
	@JsonIgnore
	private final Semaphore available = new Semaphore(1, true);
	Logger logger= LoggerFactory.getLogger(NullOutputWorker.class);
	ErrorManagement errorManagement=new ErrorManagement();
	@JsonProperty
	private EnumModeComponent modeComponent=EnumModeComponent.OK;
	
	@Override
	public EnumModeComponent getModeComponent() {
		if (modeComponent==null) {
			modeComponent=EnumModeComponent.DISABLE;
		}
		return modeComponent;
	}

	public void setModeComponent(EnumModeComponent modeComponent) {
		this.modeComponent = modeComponent;
	}
	
	
	/**
	 * The id gets a random UUID; idFather stays null until init, doSaveConfig or setIdFather sets
	 * it.
	 */
	public static NullOutputWorker createInstance() {
		NullOutputWorker instance=new NullOutputWorker();
		instance.id=UUID.randomUUID().toString();
		return instance;
	}

	@Override
	public EAIMessage doProcessMessage(EAIMessage message) throws EAIIOException {
		HashMap<String, String> mapEventEAI=new HashMap<>();
		mapEventEAI.put("operation", "filewriteend");
		AnnotatedEchoServer.broadcastMessage(id, EnumFunctionOfWebsocket.EventEAI.getValueOfEnum(), mapEventEAI);
		return message;
	}

	@Override
	public void doSaveConfig(String messageJSON) {
		try {
			available.acquire();
			try {
				// The JSON is read as a plain map, so any keys other than "id" and "idFather" are
				// ignored.
				Map<String,String> map = YxeaiApplication.flowsManager.mapper.readValue(messageJSON, Map.class);
				this.id=map.get("id");
				this.idFather=map.get("idFather");
				// The parent is looked up by the new idFather; if it is missing or not a
				// FlowProcessor, no link is made, but the configuration is still saved.
				ICommonElement father=MapWorker.getMap().get(this.getIdFather());
				if (father instanceof FlowProcessor) {
					((FlowProcessor) father).setOutputProcessor(this);
				}
				YxeaiApplication.flowsManager.saveConfig();
				
			} catch (JsonProcessingException e) {
				logger.error(e.getMessage(),e);
			}
		} catch (InterruptedException e) {
			logger.error(e.getMessage(),e);
		}
		available.release();
	}

	@Override
	public String doTestConfig(String messageJSON) {
		try {
			Map<String,Object> mapRet=new HashMap<>();
			mapRet.put("status", "ok");
			return YxeaiApplication.flowsManager.mapper.writeValueAsString(mapRet);
		} catch (JsonProcessingException e) {
			logger.error(e.getMessage(),e);
			return e.getMessage();
		}
	}

	@Override
	public Object getById(String id) {
		if (this.id.compareTo(id)==0) {
			return this;
		}
		return null;
	}

	@Override
	public List<TypeErrorDescription> getListErrors(List<TypeErrorDescription> listError) {
		return errorManagement.getListErrors(listError);
	}

	@Override
	public void init(String idFather) {
		this.idFather=idFather;
		MapWorker.addElement(id, this);
	}

	@Override
	public String getIdFather() {
		return idFather;
	}

	@Override
	public void setIdFather(String idFather) {
		this.idFather=idFather;
		
	}

	@Override
	public ICommonElement addNew(String idFather,String json) {
		this.id=UUID.randomUUID().toString();
		this.idFather=idFather;
		if (MapWorker.getMap().get(idFather)!=null) {
			MapWorker.getMap().remove(MapWorker.getMap().get(idFather));
		}
		((FlowProcessor) MapWorker.getMap().get(idFather)).setOutputProcessor(this);
		MapWorker.getMap().put(this.id, this);
		YxeaiApplication.flowsManager.saveConfig();
		return this;
		
	}

	@Override
	public void removeChildElement(String id) {
		
	}

	@Override
	public void restoreFileFromTmp(EAIMessage historiquefile) {
		
	}

	@Override
	public void saveTmpData(EAIMessage message, long idHistorique) {
		
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String value) {
		this.id=value;
	}
}
