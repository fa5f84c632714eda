/*
 * Polls a source and feeds each object it finds into the flow of the owning thread. doProcessor
 * opens a session and lists objects through the subclass's getListOfObject. For each object it
 * marks it as in process, copies it into a temporary directory with doCopyFile, removes it from
 * the source, updates database counters and history, then hands the message to the
 * FlowExecutorManager registered for the thread. A fair single-permit semaphore serializes
 * doProcessor, doSaveConfig, doTestConfig and stopProcessor. Stop and start events on the thread's
 * event bus toggle threadMustStop, which is checked before each object.
 */
package com.yx.eai.server.ioworker.in;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.yx.eai.server.YxeaiApplication;
import com.yx.eai.server.core.DBManager;
import com.yx.eai.server.core.FlowExecutorManager;
import com.yx.eai.server.core.ICommonElement;
import com.yx.eai.server.core.IWorker;
import com.yx.eai.server.core.MapWorker;
import com.yx.eai.server.core.SettingsManager;
import com.yx.eai.server.ioworker.EAIIOException;
import com.yx.eai.server.ioworker.ErrorManagement;
import com.yx.eai.server.sockets.AnnotatedEchoServer;
import com.yx.eai.server.sockets.EnumFunctionOfWebsocket;
import com.yx.eai.server.statics.MessagesUtils;
import com.yx.eai.server.threads.EAIEvt;
import com.yx.eai.server.threads.EAIStopOperation;
import com.yx.eai.server.threads.ThreadWorker;
import com.yx.eai.server.types.EAIMessage;
import com.yx.eai.server.types.EnumModeComponent;
import com.yx.eai.server.types.EnumPhaseEAIMessage;
import com.yx.eai.server.types.EnumStatusEAIMessage;
import com.yx.eai.server.types.FlowExecutor;
import com.yx.eai.server.types.FlowExecutorSettings;
import com.yx.eai.server.types.TypeErrorDescription;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Standard input worker: lists the objects of its source and hands each one to the flow executor.
 */

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public abstract class StandardInputWorker<DATA extends StandardInputData, OBJECT_TO_PROCESS extends StandardObjectToProcess> implements IWorker, ICommonElement {

	@Override
	public Object getById(String id) {
		// compareTo returning 0 means exact string equality, so only this worker's own id matches.
		if (this.getId().compareTo(id) == 0)
			return this;
		else
			return null;
	}

	@Override
	public void init(String idFather) {
		// The bus is looked up by the owning thread's id; when none exists, registration is
		// skipped and stop/start events never reach this worker.
		EventBus ebus = MapWorker.getEventBus(getThreadId());
		if (ebus != null) {
			ebus.register(this);
		}
	}
	
    @Subscribe
    public void handleThreadEvent(EAIEvt event) {
    	logger.info("StandardInputWorker "+this.getId()+" "+event.evt.toString());
    	switch (event.evt) {
			case ASK_TO_STOP:
				threadMustStop=true;
				break;
			case ASK_TO_START:
				threadMustStop=false;
				break;
			default:
				break;
    	}
    }
    
    /**
     * Set by a stop event or by EAIStopOperation, cleared only by a start event, and read before
     * each object in doProcessor.
     */
    @JsonIgnore
    protected boolean threadMustStop=false;

	public String getThreadId() {
		// A missing flow executor or thread worker anywhere in the chain ends in a
		// NullPointerException, which is turned into a null result.
		try {
			return MapWorker.getFlowExecutor(this.getId()).getThreadWorker().getId();
		} catch (NullPointerException e) {
			return null;
		}
    }
    
    @Override
    public ICommonElement addNew(String idFather, String json) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            Map<String, Object> map = mapper.readValue(json, Map.class);
            this.setId(UUID.randomUUID().toString());
            this.setIdFather((String) map.get("idFather"));
            copyFields(map);
    	    for (FlowExecutor flowex: YxeaiApplication.flowsManager.flowsSchema.getFlows()) {
    	    	if (flowex.getThreadWorker().getId().compareTo(this.getIdFather()) ==0) {
	    	    	ThreadWorker tw=flowex.getThreadWorker(); 
					FlowExecutorManager fm = FlowExecutorManager.mapIdThreadFlowExecutorManager.get(tw.id);
					if (fm!=null) {
						// The thread's running manager is stopped before its input worker list is
						// changed.
						fm.stop();
					}
		    	    tw.addInputWorker(this); 
					MapWorker.getMap().put(this.getId(), this);
					YxeaiApplication.flowsManager.saveConfig();		    	    
					return this;
    	    	}
    	    }
			return this;
        } catch (JsonProcessingException | InterruptedException e) {
            logger.error(e.getLocalizedMessage(),e);
            return null;
        }
    }    

    @JsonIgnore
    ErrorManagement errorManagement= new ErrorManagement();

    @Override
	public ErrorManagement getErrorManagement() {
		return errorManagement;
	}

	@Override
	public void removeChildElement(String id) {

		
	}
	@JsonIgnore
	FlowExecutorSettings settings;
	
    @JsonIgnore
	private final Semaphore available = new Semaphore(1, true);
    
    @Override
    public void doSaveConfig(String messageJSON) {
		try {
			available.acquire();
			try  {
				// A parse failure is logged and leaves the current configuration untouched and
				// unsaved.
				DATA inputData =deserialize(messageJSON);
				this.copyData(inputData);
				YxeaiApplication.flowsManager.saveConfig();
			} catch (JsonProcessingException e) {
				logger.error(e.getMessage(),e);
			}
		} catch (InterruptedException e) {
			logger.error(e.getMessage(),e);
		}
		available.release();
    }

    public abstract void processRemoveFileReaded(OBJECT_TO_PROCESS objectToProcess);

	public abstract void copyData(DATA inputData);

	public abstract void copyFields(Map<String, Object> map);

	public abstract DATA deserialize(String messageJSON) throws JsonProcessingException ;

	public abstract List<OBJECT_TO_PROCESS> getListOfObject(DATA data) throws IOException, EAIIOException;

    @Override
    public String doTestConfig(String messageJSON) {
    	// The result is JSON, e.g. two objects a.txt and b.txt give
    	// {"nbfile":"2","files":["a.txt","b.txt"],"status":"ok"}; any failure gives status "nok"
    	// with the exception message.
    	Map<String, Object> mapRet = new HashMap<>(); 	
		try {
			available.acquire();
			DATA inputData =deserialize(messageJSON);

			// Any session this worker left open is closed before listing with the candidate
			// settings, and again after.
			this.closeSession();
			List<OBJECT_TO_PROCESS> objects = getListOfObject(inputData);
			mapRet.put("nbfile", Integer.toString(objects.size()));
			List<String> lstFile = new ArrayList<>();
			for (StandardObjectToProcess f : objects) { 
				lstFile.add(f.getNameOfObject());
			}
			mapRet.put("files", lstFile);
			mapRet.put("status", "ok");
			this.closeSession();
		} catch (Exception e) {
			logger.error("Test configuration"+messageJSON);
			logger.error(e.getMessage(), e);
			mapRet.put("exception",e.getMessage());
			mapRet.put("status","nok");	
		}
		try {
			return YxeaiApplication.flowsManager.mapper.writeValueAsString(mapRet);
		} catch (JsonProcessingException e) {
			logger.error(e.getMessage(), e);
			return e.getMessage();
		}finally {
			// The permit is released on both the success and the failure path.
			available.release();
		}
    }
    
    /**
     *  Restore the file in tmp to be reprocessed
     */
    @Override
    public void restoreFileFromTmp(EAIMessage historiquefile) {
        MessagesUtils messagesUtils=new MessagesUtils();
        // The restore is delegated to MessagesUtils, using this worker's flow executor manager.
        messagesUtils.restoreFileFromTmp(MapWorker.getFlowExecutor(this.getId()).getFlowExecutorManager(), this.getId(), historiquefile);	
    }

	
	/**
	 * List the objects of the source. For each, if it is not in process, it calls doCopyFile to copy it (in tmp dir) before processing it. 
	 * Once copied in tmp dir, it is removed from the source.
	 */
	@Override
	public void doProcessor() {
		// The previous pass's error flag is captured before startTransac. It is cleared only once
		// openSession has succeeded again.
		boolean oldError=errorManagement.errorTrigger;
		errorManagement.startTransac();
	
		try {
			available.acquire();
			// The worker itself serves as its configuration data, so concrete subclasses must also
			// be of type DATA.
			openSession((DATA) this);
			if (oldError) {
				errorManagement.clearOldError();
			}
			logger.debug("doProcessor() opensession ok: "+this.getId());
			settings = SettingsManager.getSetting(this.getId());
			// The directory is the file store path followed directly by the id, e.g. "/data/" and
			// "abc" give "/data/abc/". The store path therefore has to end with a separator.
			String tmpProcessorDir= this.getId()+File.separator;
			Files.createDirectories(Paths.get(YxeaiApplication.curentConfiguration.getYxeaiSettings().getPathFileStore()+tmpProcessorDir));
			List<OBJECT_TO_PROCESS> filesToProcess= getListOfObject((DATA) this);
			for (OBJECT_TO_PROCESS f : filesToProcess) {
				if (threadMustStop) break;
				// The in-process registry, keyed by worker id and object name, keeps an object
				// still handled from an earlier pass from being taken again.
				if (!FlowExecutorManager.isFileInProcess(this.getId(), f.getNameOfObject())) {
					FlowExecutorManager.addFileInProcess(this.getId(), f.getNameOfObject());
					logger.debug("Process file:"+f.getNameOfObject());
					EAIMessage message=null;
					// PENDING is incremented here and decremented in the finally block, so it
					// counts objects currently being handled.
					DBManager.getInstance().updateCpt(this.getId(), EnumStatusEAIMessage.PENDING, 1);
					try {
			    		HashMap<String, String> mapEventEAI= new HashMap<String, String>();
			    		mapEventEAI.put("operation", "filereadstart");
			    		mapEventEAI.put("filename", f.getNameOfObject());
				        AnnotatedEchoServer.broadcastMessage(this.getId(), EnumFunctionOfWebsocket.EventEAI.getValueOfEnum(), mapEventEAI);
				    	// doCopyFile must return a non-null message, since its digest and id are
				    	// read right after.
				    	message=doCopyFile(f, message, tmpProcessorDir);
			    		mapEventEAI.put("digest", message.getDigest());
			    		mapEventEAI.put("operation", "filereadend");
				        AnnotatedEchoServer.broadcastMessage(this.getId(), EnumFunctionOfWebsocket.EventEAI.getValueOfEnum(), mapEventEAI);
				        // The object is removed from the source only after the copy succeeded and
				        // the end event was broadcast.
				        processRemoveFileReaded(f);
						DBManager.getInstance().updateHistoriqueStatus(message.getId(),EnumStatusEAIMessage.OK,null);
						DBManager.getInstance().updateCpt(this.getId(), EnumStatusEAIMessage.OK, 1);
						FlowExecutorManager fem=FlowExecutorManager.mapIdThreadFlowExecutorManager.get(this.getThreadId());
						if (fem!=null) {
							message=fem.process(message);
						} else {
							// Without a manager the in-process mark is dropped here; with one, the
							// mark is left in place when process returns.
							FlowExecutorManager.removeFileInProcess(this.getId(), f.getNameOfObject());
						}
						if (settings.keepTmpInputFile==false) {
							
						}
						// File finished
						DBManager.getInstance().updateHistoriqueStatus(message.getId(),EnumStatusEAIMessage.OK,EnumPhaseEAIMessage.SENDED);
					} catch (EAIStopOperation e) {
						// A stop request ends the loop after this object. The mark is removed so
						// the object is picked up again on a later pass, and no error is counted.
						logger.info(e.getMessage());
						FlowExecutorManager.removeFileInProcess(this.getId(), f.getNameOfObject());
						threadMustStop=true;
					} catch (Exception e) {
						// Any other failure records the error, counts ERROR, frees the object for
						// a later pass, and marks the history entry ERROR if a message was already
						// created.
						logger.error(e.getMessage(), e);
						errorManagement.triggError(this.getId(),e.getLocalizedMessage());
						DBManager.getInstance().updateCpt(this.getId(), EnumStatusEAIMessage.ERROR, 1);
						FlowExecutorManager.removeFileInProcess(this.getId(), f.getNameOfObject());
						if (message!=null) {
							DBManager.getInstance().updateHistoriqueStatus(message.getId(),EnumStatusEAIMessage.ERROR,null);
						}
					} finally  {
						DBManager.getInstance().updateCpt(this.getId(), EnumStatusEAIMessage.PENDING, -1);
					}
				} else {
					logger.debug("Evitement de chargement pour: "+this.getId()+":"+f.getNameOfObject());
				}
			}
			available.release();			
		} catch (EAIIOException io) {
			logger.error(io.getMessage(),io);
			errorManagement.triggError(this.getId(), io.getLocalizedMessage());
	        AnnotatedEchoServer.broadcastMessage(this.getId(), "doProcessor()",io.getMessage());
			available.release();
		} catch (InterruptedException e) {
			logger.error(e.getMessage()+" id:"+this.getId(),e);
			available.release();
		} catch (Throwable e) {
			logger.error(e.getMessage(),e);
			errorManagement.triggError(this.getId(),e.getLocalizedMessage()+" id:"+this.getId());
			AnnotatedEchoServer.broadcastMessage(this.getId(), "doProcessor()",e.getMessage());
			available.release();
		}
		errorManagement.endTransac();
	}

	/**
	 * Copies the object into tmpProcessorDir and returns the message that describes it;
	 * EAIStopOperation aborts the pass.
	 */
	public abstract EAIMessage doCopyFile(OBJECT_TO_PROCESS f, EAIMessage message, String tmpProcessorDir) throws EAIStopOperation, EAIIOException;

	@Override
	public int getRefreshTime() {
		return 1000;
	}


	@Override
	public String getNameTypeProcessor() {
		return this.getClass().getCanonicalName();
	}


    @Override
    public List<TypeErrorDescription> getListErrors(List<TypeErrorDescription> listError) {
    	return errorManagement.getListErrors(listError);
    }
    
    @JsonIgnore
	Logger logger = LoggerFactory.getLogger(StandardInputWorker.class);

	@Override
	public void stopProcessor() {
		// Waits without interruption for any running pass or configuration call to finish before
		// closing the session.
		available.acquireUninterruptibly();
		try {
			this.closeSession();
		} catch (EAIIOException e) {
			logger.error(e.getMessage(),e);
		}
		available.release();
	}

	@Override
	public EnumModeComponent getModeComponent() {
		// The mode mirrors whether the owning thread worker is running.
		if (MapWorker.getFlowExecutor(this.getId()).getThreadWorker().isRunning) {
			return EnumModeComponent.OK;
		} else {
			return EnumModeComponent.DISABLE;
		}
	}

	public abstract void openSession(DATA data) throws EAIIOException;
	
	public abstract void closeSession() throws EAIIOException;
}
