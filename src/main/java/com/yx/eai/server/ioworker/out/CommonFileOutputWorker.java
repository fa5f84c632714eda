/*
 * Writes a message's content to a target file resolved through Apache Commons VFS, and checks a
 * candidate configuration; subclasses decide where that target lives through getRemoteFile.
 * copyFile lets one copy run at a time per instance through a fair one-permit semaphore. Each call
 * opens and closes its own file system manager and sends start and end events over the websocket.
 * It copies either the source file (Stream mode) or the in-memory bytes (Block mode) through
 * UtilsCopy, then stores the returned digest against the message's history entry. init registers
 * the worker and creates the event bus that copyFile later fetches by the same id.
 */
package com.yx.eai.server.ioworker.out;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.yx.eai.commons.UtilsCopy;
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
import com.yx.eai.server.types.TypeErrorDescription;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.CLASS, property = "@class")
public abstract class CommonFileOutputWorker extends StandardOutputWorker<CommonFileOutputWorker, SambaObjectToProcess> implements StandardOutputData {
    // a Semaphore to prevent multiple access from concurrent threads
    @JsonIgnore
    private final Semaphore available = new Semaphore(1, true);

    Logger logger = LoggerFactory.getLogger(CommonFileOutputWorker.class);
    /**
     * Each copyFile call opens and closes a transaction here, and getListErrors reads the errors
     * this object has collected.
     */
    ErrorManagement errorManagement = new ErrorManagement();

    // Sauvegarde des paramètres lors de la persistance

    @JsonProperty
    public final String nameTypeProcessor = "File Output";
    /**
     * Persisted and copied by copyData and copyFields; no logic in this class reads it.
     */
    @JsonProperty
    String extensionOk = "";
    /**
     * copyFile joins this value, File.separator and the filename. With "/out" and "a.txt" on a
     * system whose separator is "/", getRemoteFile receives "/out/a.txt".
     */
    @JsonProperty
    String dir = "";
    /**
     * serverAddress, userId and password are read only inside getRemoteFile implementations: the
     * FTP one builds its URI from them and the local one ignores them.
     */
    @JsonProperty
    String serverAddress = "";
    @JsonProperty
    String userId = "";
    @JsonProperty
    String password = "";
    /**
     * Buffer size in kilobytes passed to copyByStream. A value of 0 or below falls back to 8, so 0
     * gives 8 and 64 gives 64.
     */
    @JsonProperty
    public Integer sizeMaxModeSmallBlockKO = 8;
    /**
     * copyFields sets this through Boolean.parseBoolean, so only a case-insensitive "true" gives
     * true; a missing key or any other text gives false.
     */
    @JsonProperty
    boolean makeBackupFile = false;

    @Override
    public void copyFile(EAIMessage message, String filename) throws EAIIOException, EAIStopOperation {
        // The transaction starts before the permit is taken, and every exit path below ends it.
        errorManagement.startTransac();
        HashMap<String, String> mapEventEAI = new HashMap<>();

        try {
            // Blocks until no other copy on this instance is running. Because the semaphore is
            // fair, waiting threads get the permit in arrival order; the success path and both
            // catch blocks each release it once.
            available.acquire();
            UtilsCopy utilsCopy = new UtilsCopy(this.getId());

            int sizeBufferInKo = 8;
            if (this.sizeMaxModeSmallBlockKO > 0) {
                sizeBufferInKo = this.sizeMaxModeSmallBlockKO;
            }

            // A new manager per call, closed at the end, so no VFS state carries over from one
            // copy to the next.
            StandardFileSystemManager manager = new StandardFileSystemManager();
            manager.init();
            FileObject remoteFile = getRemoteFile(manager, this.dir + File.separator + filename, this);

            mapEventEAI.put("operation", "filewritestart");
            mapEventEAI.put("filename", filename);
            // The same map is passed to copyByStream and reused for the end event, so keys added
            // along the way, such as "filesize", travel with it.
            AnnotatedEchoServer.broadcastMessage(this.getId(), EnumFunctionOfWebsocket.EventEAI.getValueOfEnum(), mapEventEAI);

            String digest = "";
            // Stream mode copies from the VFS source file using its reported size and passes the
            // worker's event bus; Block mode below passes null instead.
            if (message.getTypeModeMessage() == EAIMessage.EnumTypeModeMessage.Stream && message.getFilesource() != null) {
                digest = utilsCopy.copyByStream(MapWorker.getEventBus(this.getId()), this.getId(), Long.toString(message.getId()), message.getFilesource().getContent().getSize(),
                        message.getFilesource().getContent().getInputStream(), remoteFile.getContent().getOutputStream(), sizeBufferInKo, mapEventEAI, false);
                // Closing the target's content closes the output stream that copyByStream wrote
                // to, before the digest is stored.
                remoteFile.getContent().close();
            } else if (message.getTypeModeMessage() == EAIMessage.EnumTypeModeMessage.Block && message.getData() != null) {
                // The commons-io stream turns the byte array into an input stream whose size is
                // the array length. A 1000-byte payload is copied with size 1000 and reported as
                // "filesize" "1000".
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bos.write(message.getData());
                digest = utilsCopy.copyByStream(null, this.getId(), Long.toString(message.getId()), bos.size(), bos.toInputStream(), remoteFile.getContent().getOutputStream(), sizeBufferInKo, mapEventEAI, false);
                mapEventEAI.put("filesize", Integer.toString(message.getData().length));
                bos.close();
            } else {
                // When neither mode has content, nothing is written, yet the end event and the
                // database update still run with an empty digest.
                logger.error("fichier temporaire non chargé pour " + message.getId() + " " + message.getFilenameTemps());
            }
            
            mapEventEAI.put("digest", digest);
            mapEventEAI.put("operation", "filewriteend");
            // The digest is keyed by the message's history id, not by its message id.
            DBManager.getInstance().updateDigest(message.getIdHistorique(), digest);
            AnnotatedEchoServer.broadcastMessage(id, EnumFunctionOfWebsocket.EventEAI.getValueOfEnum(), mapEventEAI);

            remoteFile.close();
            manager.close();
            available.release();
            errorManagement.endTransac();
        } catch (EAIStopOperation e) {
            logger.info(e.getMessage(), e);
            errorManagement.endTransac();
            available.release();
            throw new EAIStopOperation(e.getMessage(), e);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            errorManagement.triggError(this.id, e.getLocalizedMessage());
            errorManagement.endTransac();
            available.release();
            throw new EAIIOException(e.getMessage(), e);
        }
    }

    /**
     * copyFile passes the full file path with this worker as data. doTestConfig passes only the
     * directory plus a trailing separator, with the deserialized candidate as data, so its
     * credentials are the ones tested.
     */
    public abstract FileObject getRemoteFile(StandardFileSystemManager manager, String path, CommonFileOutputWorker data) throws FileSystemException;

    /**
     * Test la configuration du processeur
     */
    @Override
    public String doTestConfig(String messageJSON) {
        // The checks run on the candidate built from messageJSON and leave this instance
        // untouched. The first failing check (exists, then writable, then readable) sets the
        // details.
        Map<String, Object> mapRet = new HashMap<>();
        String strDetails = "";
        boolean error = false;

        try {
            CommonFileOutputWorker data = deserialize(messageJSON);
            if (data.dir == null || data.dir.length() < 1) {
                strDetails = "Aucun dossier de renseigné";
                error = true;
            } else {
                StandardFileSystemManager manager = new StandardFileSystemManager();
                manager.init();
                FileObject remoteFile = getRemoteFile(manager, data.dir + File.separator, data);

                if (!remoteFile.exists()) {
                    strDetails = "Dossier inexistant";
                    error = true;
                } else if (!remoteFile.isWriteable()) {
                    strDetails = "Ecriture impossible";
                    error = true;
                } else if (!remoteFile.isReadable()) {
                    strDetails = "Accès en lecture impossible";
                    error = true;
                }

                remoteFile.close();
                manager.close();
            }
        } catch (Exception e) {
            logger.debug("Test configuration: " + messageJSON + " resultat: " + e.getLocalizedMessage(), e);
            // String.valueOf turns a null exception message into the text "null", so details is
            // never null.
            strDetails = String.valueOf(e.getMessage());
            error = true;
        }

        if (error) {
            mapRet.put("status", "nok");
        } else {
            mapRet.put("status", "ok");
        }
        // A passing test returns only {"status":"ok"}; a failure adds details, for example
        // {"status":"nok","details":"Dossier inexistant"}.
        if (strDetails.length() > 0) {
            mapRet.put("details", strDetails);
        }

        try {
            // If the map cannot be serialized, the raw exception message is returned instead of
            // JSON.
            return YxeaiApplication.flowsManager.mapper.writeValueAsString(mapRet);
        } catch (JsonProcessingException e) {
            logger.error(e.getMessage(), e);
            return e.getMessage();
        }
    }

    @Override
    public Object getById(String id) {
        // Returns this worker only when the ids match exactly; otherwise null.
        if (this.id.compareTo(id) == 0) {
            return this;
        } else {
            return null;
        }
    }

    @Override
    public List<TypeErrorDescription> getListErrors(List<TypeErrorDescription> listError) {
        return errorManagement.getListErrors(listError);
    }

    @Override
    public void init(String idFather) {
        // The id must already be set, since both the registration and the event bus copyFile later
        // fetches are keyed by it.
        this.idFather = idFather;
        MapWorker.addElement(this.id, this);
        MapWorker.createEventBus(this.getId());
    }

    /**
     * No child elements exist here, so there is nothing to remove.
     */
    @Override
    public void removeChildElement(String id) {
    }

    // GETTERS & SETTERS
    public EnumTypeFileGenerator getTypeFileGenerator() {
        // typeFileGenerator and uniqueFilename are inherited fields; this class only exposes them
        // and fills them in copyFields and copyData.
        return this.typeFileGenerator;
    }

    public void setTypeFileGenerator(EnumTypeFileGenerator typeFileGenerator) {
        this.typeFileGenerator = typeFileGenerator;
    }

    public String getUniqueFilename() {
        return this.uniqueFilename;
    }

    public void setUniqueFilename(String uniqueFilename) {
        this.uniqueFilename = uniqueFilename;
    }

    public String getExtensionOk() {
        return extensionOk;
    }

    public void setExtensionOk(String extensionOk) {
        this.extensionOk = extensionOk;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getSizeMaxModeSmallBlockKO() {
        return sizeMaxModeSmallBlockKO;
    }

    public void setSizeMaxModeSmallBlockKO(Integer sizeMaxModeSmallBlockKO) {
        this.sizeMaxModeSmallBlockKO = sizeMaxModeSmallBlockKO;
    }

    public boolean isMakeBackupFile() {
        return makeBackupFile;
    }

    public void setMakeBackupFile(boolean makeBackupFile) {
        this.makeBackupFile = makeBackupFile;
    }

    public String getNameTypeProcessor() {
        // Returns the same constant as the final nameTypeProcessor field.
        return "File Output";
    }

    // METHODES VIRTUELLES

    @Override
    public CommonFileOutputWorker deserialize(String messageJSON) throws JsonProcessingException {
        // Relies on the "@class" property to pick the concrete subclass.
        return YxeaiApplication.flowsManager.mapper.readValue(messageJSON, CommonFileOutputWorker.class);
    }

    @Override
    public void copyData(CommonFileOutputWorker source) {
        // Copies every setting, the id included. commonOutputOptions is assigned by reference, so
        // both workers share one options object.
        this.id = source.id;
        this.idFather = source.idFather;
        this.userId = source.userId;
        this.makeBackupFile = source.makeBackupFile;
        this.modeComponent = source.modeComponent;
        this.password = source.password;
        this.serverAddress = source.serverAddress;
        this.sizeMaxModeSmallBlockKO = source.sizeMaxModeSmallBlockKO;
        this.typeFileGenerator = source.typeFileGenerator;
        this.uniqueFilename = source.uniqueFilename;
        this.dir = source.dir;
        this.extensionOk = source.extensionOk;
        this.commonOutputOptions = source.commonOutputOptions;
    }

    @Override
    Map<String, String> testRemotePath(CommonFileOutputWorker data) {
        return null;
    }

    @Override
    boolean getMakeBackupFile() {
        return false;
    }

    @Override
    public void copyFields(Map<String, Object> map) {
        // Each call generates a new random id, so the same form map yields a distinct worker every
        // time. New workers start in DISABLE mode.
        this.id = UUID.randomUUID().toString();
        this.idFather = (String) map.get("idFather");
        this.dir = (String) map.get("dir");
        this.extensionOk = (String) map.get("extensionOk");
        this.serverAddress = (String) map.get("serverAddress");
        this.userId = (String) map.get("userId");
        this.password = (String) map.get("password");         

        this.makeBackupFile = Boolean.parseBoolean((String) map.get("makeBackupFile"));
        this.modeComponent = EnumModeComponent.DISABLE;

        this.uniqueFilename = (String) map.get("uniqueFilename");

        if (map.get("sizeMaxModeSmallBlockKO") != null) {
            try {
                // Non-numeric text is logged and the previous value kept, 8 by default.
                this.sizeMaxModeSmallBlockKO = Integer.parseInt((String) map.get("sizeMaxModeSmallBlockKO"));
            } catch (NumberFormatException e) {
                logger.error("sizeMaxModeSmallBlockKO: " + e.getMessage());
            }
        }

        if (map.get("typeFileGenerator") != null) {
            try {
                // The number is used as a position in the enum: "0" gives OriginalFilename and "1"
                // gives UniqueFilename. A missing key, non-numeric text or a non-String value
                // falls back to OriginalFilename.
                this.typeFileGenerator = EnumTypeFileGenerator.values()[Integer.parseInt((String) map.get("typeFileGenerator"))];
            } catch (NumberFormatException | ClassCastException e) {
                this.typeFileGenerator = EnumTypeFileGenerator.OriginalFilename;
            }
        } else {
            this.typeFileGenerator = EnumTypeFileGenerator.OriginalFilename;
        }
    }
    
    /**
     * There is nothing to open or close, because each copyFile call creates and closes its own
     * file system manager.
     */
    @Override
    public void openSession(CommonFileOutputWorker data) throws EAIIOException {}

    @Override
    public void closeSession(CommonFileOutputWorker data) throws EAIIOException {}
}
