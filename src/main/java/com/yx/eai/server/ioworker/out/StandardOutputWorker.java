/*
 * Base for output workers that write each flow message to a destination through the subclass's
 * copyFile, retrying on failure and broadcasting start and end events over the websocket server. A
 * single fair permit serialises file writes, configuration saves and configuration tests on one
 * instance. Configuration arrives as JSON: the subclass deserializes it into DATA and copies it
 * in, then the worker re-attaches itself to its parent flow processor, persists all flows and runs
 * the mode transition. A mode change publishes a transitional state, runs an overridable hook,
 * then publishes the final state. Optional backup copies of messages are stored per worker and can
 * be replayed through the flow executor.
 */
package com.yx.eai.server.ioworker.out;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.yx.eai.server.YxeaiApplication;
import com.yx.eai.server.core.DBManager;
import com.yx.eai.server.core.ICommonElement;
import com.yx.eai.server.core.IOutputProcessor;
import com.yx.eai.server.core.MapWorker;
import com.yx.eai.server.ioworker.EAIIOException;
import com.yx.eai.server.ioworker.ErrorManagement;
import com.yx.eai.server.ioworker.in.StandardObjectToProcess;
import com.yx.eai.server.sockets.AnnotatedEchoServer;
import com.yx.eai.server.sockets.EnumFunctionOfWebsocket;
import com.yx.eai.server.threads.EAIEvt;
import com.yx.eai.server.threads.EAIStopOperation;
import com.yx.eai.server.threads.EnumTypeEvent;
import com.yx.eai.server.types.EAIMessage;
import com.yx.eai.server.types.EnumModeComponent;
import com.yx.eai.server.types.FlowExecutor;
import com.yx.eai.server.types.FlowProcessor;
import com.yx.eai.server.types.TypeErrorDescription;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.CLASS, property = "@class")
public abstract class StandardOutputWorker<DATA extends StandardOutputData, OBJECT_TO_PROCESS extends StandardObjectToProcess> implements IOutputProcessor, ICommonElement {

    /**
     * One permit with fair ordering, kept out of the JSON; writeFile, doSaveConfig and
     * doTestConfig each take it, so a configuration change does not interleave with a copyFile
     * call, and waiting callers are served in arrival order.
     */
    @JsonIgnore
    private final Semaphore available = new Semaphore(1, true);

    Logger logger = LoggerFactory.getLogger(StandardOutputWorker.class);

    /**
     * Each write attempt is bracketed by startTransac and endTransac, and failures are reported
     * with triggError; getListErrors exposes what it collected.
     */
    ErrorManagement errorManagement = new ErrorManagement();

    @JsonProperty
    EnumModeComponent modeComponent;

    @JsonProperty
    EnumTypeFileGenerator typeFileGenerator = EnumTypeFileGenerator.OriginalFilename;

    /**
     * Read by writeFile only when typeFileGenerator is UniqueFilename, giving every message the
     * same target name.
     */
    @JsonProperty
    String uniqueFilename;

    @JsonProperty
    String id;

    @JsonProperty
    String idFather;

    /**
     * Holds the retry settings writeFile reads: attempts per round, pause between attempts,
     * whether to throw after a failed round, and pause before the next round.
     */
    @JsonProperty
    CommonOutputOptions commonOutputOptions = new CommonOutputOptions();

    @JsonProperty
    public Integer sizeMaxModeSmallBlockKO = 8;

    /**
     * Set by doManageStats and cleared by doManageEndTransition; since both run in the same call,
     * these are set only while a transition hook is running.
     */
    private EnumModeComponent modeComponentTransition;

    private boolean inTransition = false;

    @Override
    public EnumModeComponent getModeComponent() {
        // A configuration without a mode is treated as disabled, and the default is stored so
        // later reads agree.
        if(modeComponent == null) {
            modeComponent = EnumModeComponent.DISABLE;
        }
        return modeComponent;
    }

    public void setModeComponent(EnumModeComponent modeComponent) {
        this.modeComponent = modeComponent;
    }

    @Override
    public EAIMessage doProcessMessage(EAIMessage message) throws EAIIOException, EAIStopOperation {
        return writeFile(message);
    }

    private EAIMessage writeFile(EAIMessage message) throws EAIIOException {
        // The outer loop ends only by returning after a successful copyFile or, when
        // putInErrorAfterMaxTry is set, by throwing the last failure; otherwise it sleeps
        // timeAfterMaxError and starts another round, so the call can block for as long as
        // failures persist. Example: numberRetry 3 with a lasting failure gives three attempts,
        // each followed by a timeBetwenRetry sleep, then the exception or a pause and three more.
        while(true) {
            int currentNumberTry = commonOutputOptions.numberRetry;
            Throwable e = null;
            while (currentNumberTry-- > 0) {
                // A fresh error transaction and event map per attempt; the transaction is closed
                // on both the success and the failure path.
                errorManagement.startTransac();
                HashMap<String, String> mapEventEAI = new HashMap<String, String>();
                try {
                    // The permit covers only the broadcasts and copyFile; it is released before
                    // the retry sleep so saves and tests can run between attempts.
                    available.acquire();
                    String filename = "";
                    // Generator values other than these two leave the filename empty.
                    if (typeFileGenerator == EnumTypeFileGenerator.OriginalFilename) {
                        filename = message.getOriginalFilename();
                    } else if (typeFileGenerator == EnumTypeFileGenerator.UniqueFilename) {
                        filename = uniqueFilename;
                    }
                    // The same map is broadcast twice, with the operation key overwritten from
                    // start to end once copyFile returns.
                    mapEventEAI.put("operation", "filewritestart");
                    mapEventEAI.put("filename", filename);
                    AnnotatedEchoServer.broadcastMessage(getId(), EnumFunctionOfWebsocket.EventEAI.getValueOfEnum(), mapEventEAI);

                    copyFile(message, filename);
                    mapEventEAI.put("operation", "filewriteend");
                    AnnotatedEchoServer.broadcastMessage(getId(), EnumFunctionOfWebsocket.EventEAI.getValueOfEnum(), mapEventEAI);
                    available.release();
                    errorManagement.endTransac();
                    return message;
                } catch (Throwable ee) {
                    e = ee;
                    logger.error(e.getMessage(), e);
                    errorManagement.triggError(getId(), e.getLocalizedMessage());
                    errorManagement.endTransac();
                    available.release();
                    try {
                        Thread.sleep(commonOutputOptions.timeBetwenRetry);
                    } catch (InterruptedException e1) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
            if (commonOutputOptions.putInErrorAfterMaxTry) {
                throw new EAIIOException(e.getMessage(), e);
            } else {
                try {
                    Thread.sleep(commonOutputOptions.timeAfterMaxError);
                } catch (InterruptedException e1) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Writes the message content to the destination under the given name; any exception thrown
     * here triggers the retry logic in writeFile.
     */
    public abstract void copyFile(EAIMessage message, String filename) throws EAIIOException, EAIStopOperation;

    @Override
    public void doSaveConfig(String messageJSON) {
        try {
            available.acquire();
            try {
                // The mode is captured before copyData overwrites it so doManageStats can compare
                // old and new values.
                EnumModeComponent currentModeComponent = modeComponent;
                DATA data = deserialize(messageJSON);
                copyData(data);

                Object father;

                // Without a stored parent id, the parent is read from the copy of this element
                // registered in MapWorker under the same id.
                if (getIdFather() == null) {
                    father = MapWorker.getElement(getId()).getIdFather();
                } else {
                    father = MapWorker.getMap().get(getIdFather());
                }

                // Only a FlowProcessor parent is updated, receiving this worker as its output and
                // the newly configured mode.
                if(father instanceof FlowProcessor) {
                    ((FlowProcessor) father).setOutputProcessor(this);
                    ((FlowProcessor) father).setModeComponent(modeComponent);
                }
                // All flows are persisted after the parent update, then the transition runs while
                // the permit is still held, so hooks never overlap a write.
                YxeaiApplication.flowsManager.saveConfig();
                doManageStats(currentModeComponent, modeComponent);
            } catch (JsonProcessingException | RuntimeException e) {
                logger.error(e.getMessage(), e);
            }
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
        }
        available.release();
    }

    /**
     * Maps a transitional state to its final one, DISABLING to DISABLE, STARTING to OK and POSING
     * to PAUSE, announces it by websocket and event bus, and clears the transition fields; other
     * values do nothing.
     */
    public void doManageEndTransition(EnumModeComponent modeTransition) {
        switch (modeTransition) {
            case DISABLING:
                logger.info(getId()+" DISABLE");
                AnnotatedEchoServer.broadcastMessage(getId(), EnumFunctionOfWebsocket.EventEAI.getValueOfEnum(), EnumModeComponent.DISABLE.toString());
                MapWorker.doSendEventMessage(getId(), new EAIEvt(EnumTypeEvent.OUTPUT_CHANGE_MODE_COMPONENT, EnumModeComponent.DISABLE));
                this.modeComponentTransition = null;
                inTransition = false;
                break;
            case STARTING:
                logger.info(getId()+" OK");
                AnnotatedEchoServer.broadcastMessage(getId(), EnumFunctionOfWebsocket.EventEAI.getValueOfEnum(), EnumModeComponent.OK.toString());
                MapWorker.doSendEventMessage(getId(), new EAIEvt(EnumTypeEvent.OUTPUT_CHANGE_MODE_COMPONENT, EnumModeComponent.OK));
                this.modeComponentTransition = null;
                inTransition = false;
                break;
            case POSING:
                logger.info(getId()+" PAUSE");
                AnnotatedEchoServer.broadcastMessage(getId(), EnumFunctionOfWebsocket.EventEAI.getValueOfEnum(), EnumModeComponent.PAUSE.toString());
                MapWorker.doSendEventMessage(getId(), new EAIEvt(EnumTypeEvent.OUTPUT_CHANGE_MODE_COMPONENT, EnumModeComponent.PAUSE));
                this.modeComponentTransition = null;
                inTransition = false;
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when the mode is unchanged. Example: old OK, new PAUSE sends POSING on the
     * event bus and websocket, runs doManageStatsPosing, then doManageEndTransition publishes
     * PAUSE; any target other than DISABLE, OK or PAUSE is ignored.
     */
    public void doManageStats(EnumModeComponent oldModeComponent, EnumModeComponent modeComponent) {
        if (oldModeComponent != modeComponent) {
            switch (modeComponent) {
                case DISABLE:
                    inTransition = true;
                    this.modeComponentTransition = EnumModeComponent.DISABLING;
                    MapWorker.doSendEventMessage(getId(), new EAIEvt(EnumTypeEvent.OUTPUT_CHANGE_MODE_COMPONENT, EnumModeComponent.DISABLING));
                    AnnotatedEchoServer.broadcastMessage(getId(), EnumFunctionOfWebsocket.EventEAI.getValueOfEnum(), EnumModeComponent.DISABLING.toString());
                    logger.info(getId()+" DISABLING");
                    doManageStatsDisabling();
                    doManageEndTransition(EnumModeComponent.DISABLING);
                    break;
                case OK:
                    inTransition = true;
                    this.modeComponentTransition = EnumModeComponent.STARTING;
                    MapWorker.doSendEventMessage(getId(), new EAIEvt(EnumTypeEvent.OUTPUT_CHANGE_MODE_COMPONENT, EnumModeComponent.STARTING));
                    AnnotatedEchoServer.broadcastMessage(getId(), EnumFunctionOfWebsocket.EventEAI.getValueOfEnum(), EnumModeComponent.STARTING.toString());
                    logger.info(getId()+" Starting");
                    doManageStatsStarting();
                    doManageEndTransition(EnumModeComponent.STARTING);
                    break;
                case PAUSE:
                    inTransition = true;
                    this.modeComponentTransition = EnumModeComponent.POSING;
                    MapWorker.doSendEventMessage(getId(), new EAIEvt(EnumTypeEvent.OUTPUT_CHANGE_MODE_COMPONENT, EnumModeComponent.POSING));
                    AnnotatedEchoServer.broadcastMessage(getId(), EnumFunctionOfWebsocket.EventEAI.getValueOfEnum(), EnumModeComponent.POSING.toString());
                    logger.info(getId()+" POSING");
                    doManageStatsPosing();
                    doManageEndTransition(EnumModeComponent.POSING);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Empty by default; subclasses may override these hooks, which run synchronously between the
     * transitional and final notifications.
     */
    public void doManageStatsPosing() {
    }

    public void doManageStatsStarting() {
    }

    public void doManageStatsDisabling() {
    }

    /**
     * Turns configuration JSON into the subclass's data type without applying it; copyData then
     * copies those values into this worker.
     */
    public abstract DATA deserialize(String messageJSON) throws JsonProcessingException;

    public abstract void copyData(DATA dataToCopy);

    @Override
    public String doTestConfig(String messageJSON) {
        Map<String, String> mapRet = new HashMap<String, String>();
        try {
            available.acquire();
            DATA data = deserialize(messageJSON);
            mapRet = testRemotePath(data);
        } catch (Exception e) {
            logger.error("Test configuration" + messageJSON);
            logger.error(e.getMessage(), e);
            mapRet.put("exception", e.getMessage());
            mapRet.put("status", "nok");
        }
        try {
            return YxeaiApplication.flowsManager.mapper.writeValueAsString(mapRet);
        } catch (JsonProcessingException e) {
            logger.error(e.getMessage(), e);
            return e.getMessage();
        } finally {
            // Released in finally so the permit is given back on every return path.
            available.release();
        }
    }

    /**
     * Checks the destination described by data and returns status entries for doTestConfig to
     * serialize.
     */
    abstract Map<String, String> testRemotePath(DATA data);

    @Override
    public Object getById(String id) {
        // Matches only this element's own id exactly; there are no children to search.
        if (getId().compareTo(id) == 0) {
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
        setIdFather(idFather);
        MapWorker.addElement(this.getId(), this);
        MapWorker.createEventBus(this.getId());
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
    public ICommonElement addNew(String idFather, String json) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            Map<String, Object> map = mapper.readValue(json, Map.class);
            setId(UUID.randomUUID().toString());
            setIdFather((String) map.get("idFather"));
            this.modeComponent = EnumModeComponent.DISABLE;

            if (map.get("typeFileGenerator") != null) {
                try {
                    // The value is expected as a string holding an enum ordinal, so "1" selects
                    // values()[1]; non-numeric or non-string values fall back to OriginalFilename,
                    // while an index beyond the enum's range is not caught here and propagates.
                    this.typeFileGenerator = EnumTypeFileGenerator.values()[Integer.parseInt((String) map.get("typeFileGenerator"))];
                } catch (NumberFormatException | ClassCastException e) {
                    this.typeFileGenerator = EnumTypeFileGenerator.OriginalFilename;
                }
            } else {
                this.typeFileGenerator = EnumTypeFileGenerator.OriginalFilename;
            }
            this.uniqueFilename = (String) map.get("uniqueFilename");
            // Subclass-specific keys are read from the same map.
            copyFields(map);

            if (MapWorker.getMap().get(idFather) != null) {
                MapWorker.getMap().remove(MapWorker.getMap().get(idFather));
            }
            ((FlowProcessor) MapWorker.getMap().get(idFather)).setOutputProcessor(this);
            // The worker is registered under its new id and all flows are persisted before
            // returning it.
            MapWorker.getMap().put(getId(), this);
            YxeaiApplication.flowsManager.saveConfig();
            return this;
        } catch (JsonProcessingException e) {
            logger.error(e.getLocalizedMessage(), e);
            return null;
        }
    }

    public abstract void copyFields(Map<String, Object> map);

    @Override
    public void removeChildElement(String id) {
    }

    @Override
    public void restoreFileFromTmp(EAIMessage historiquefile) {
        FlowExecutor flowExecutor = MapWorker.getFlowExecutor(getId());
        if (flowExecutor == null) {
            return;
        }
        logger.error(getClass().getName() + " restoreFileFromTmp() non implémenté");
        historiquefile.setTypeModeMessage(EAIMessage.EnumTypeModeMessage.Stream);
        StandardFileSystemManager manager = new StandardFileSystemManager();
        try {
            manager.init();
            String tmpAppDir = YxeaiApplication.curentConfiguration.getYxeaiSettings().getPathFileStore();
            // getFilenameTemps holds the relative id/uuid path recorded by saveTmpData, so it is
            // resolved against the same file store root.
            historiquefile.setFilesource(manager.resolveFile(tmpAppDir + (historiquefile.getFilenameTemps())));
            flowExecutor.getFlowExecutorManager().process(historiquefile);
            manager.close();
        } catch (FileSystemException e) {
            logger.error("Erreur restoration fichier: " + historiquefile.getFilenameTemps(), e);
        }
    }

    /**
     * Subclass switch deciding whether saveTmpData keeps a copy of each message.
     */
    abstract boolean getMakeBackupFile();

    @Override
    public void saveTmpData(EAIMessage message, long idHistorique) {
        if (!getMakeBackupFile()) {
            return;
        }
        try {
            String tmpProcessorDir = getId() + File.separator;
            String tmpFilename = UUID.randomUUID().toString();
            // The store path is concatenated directly, so it has to end with a separator for the
            // file to land inside it.
            String tmpFullPathFile = YxeaiApplication.curentConfiguration.getYxeaiSettings().getPathFileStore() + tmpProcessorDir + tmpFilename;
            Files.createDirectories(Paths.get(YxeaiApplication.curentConfiguration.getYxeaiSettings().getPathFileStore() + tmpProcessorDir));
            // Export to directory
            logger.debug("saveTmpData() id:" + message.getId());
            FileOutputStream fos = new FileOutputStream(tmpFullPathFile);
            fos.write(message.getFilesource().getContent().getByteArray());
            fos.flush();
            fos.close();
            DBManager.getInstance().updateFiletemp(idHistorique, tmpProcessorDir + tmpFilename);
        } catch (IOException e) {
            logger.error("Impossible de sauvegarder un fichier temporaire: " + message.getId() + " " + e.getMessage(), e);
        }
    }

    /**
     * Session lifecycle for the subclass's destination; neither method is called in this class.
     */
    public abstract void openSession(DATA data) throws EAIIOException;

    public abstract void closeSession(DATA data) throws EAIIOException;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }
}
