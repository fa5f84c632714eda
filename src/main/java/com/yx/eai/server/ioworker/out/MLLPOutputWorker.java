/*
 * Sends each outgoing message to a remote host over a plain TCP socket, framed with MLLP as a 0x0b
 * start byte, the payload, then 0x1c and 0x0d. openSession opens the socket lazily from
 * serverAddress and portAddress, and the socket is reused across messages until closeSession or a
 * failure in copyFile closes it. For the whole write, copyFile holds a one-permit semaphore and an
 * ErrorManagement transaction. It copies the payload in Stream or Block mode through UtilsCopy,
 * stores the returned digest in the database and broadcasts start and end events on the websocket
 * server. doTestConfig checks only the address fields and never connects.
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
import com.yx.eai.server.sockets.AnnotatedEchoServer;
import com.yx.eai.server.sockets.EnumFunctionOfWebsocket;
import com.yx.eai.server.threads.EAIStopOperation;
import com.yx.eai.server.types.EAIMessage;
import com.yx.eai.server.types.EnumModeComponent;
import com.yx.eai.server.types.TypeErrorDescription;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.CLASS, property = "@class")
public class MLLPOutputWorker extends StandardOutputWorker<MLLPOutputWorker, MLLPOutputStreamProcess> implements StandardOutputData {
    /**
     * This fair single-permit semaphore lets only one copyFile at a time write to the shared
     * socket, so frames from two messages never interleave. Each exit path of copyFile releases
     * it.
     */
    @JsonIgnore
    private final Semaphore available = new Semaphore(1, true);
    Logger logger = LoggerFactory.getLogger(MLLPOutputWorker.class);
    ErrorManagement errorManagement = new ErrorManagement();

    /**
     * Kept open between messages; null means not connected, and openSession uses that to decide
     * whether to connect.
     */
    private Socket socket;
    @JsonProperty
    public final String nameTypeProcessor = "Socket output";

    @JsonProperty
    String serverAddress = "";

    /**
     * Stored as text and parsed to an int only when the socket opens, so a bad value fails at the
     * first send rather than at load.
     */
    @JsonProperty
    String portAddress = "";

    @JsonProperty
    boolean makeBackupFile = false;


    @Override
    public void copyFile(EAIMessage message, String filename) throws EAIIOException, EAIStopOperation {
        errorManagement.startTransac();
        HashMap<String, String> mapEventEAI = new HashMap<String, String>();
        try {
            available.acquire();
            UtilsCopy utilsCopy = new UtilsCopy(getId());

            // Sets the copy buffer size in KB: 8 unless sizeMaxModeSmallBlockKO is positive. A
            // value of 64 gives 64 KB, and 0 keeps 8.
            int sizeBufferInKo = 8;
            if (this.sizeMaxModeSmallBlockKO > 0) {
                sizeBufferInKo = this.sizeMaxModeSmallBlockKO;
            }
            mapEventEAI.put("operation", "filewritestart");
            mapEventEAI.put("filename", filename);
            AnnotatedEchoServer.broadcastMessage(getId(), EnumFunctionOfWebsocket.EventEAI.getValueOfEnum(), mapEventEAI);

            String digest = "";
            openSession(this);
            // MLLP framing: start block, payload, end block + carriage return
            socket.getOutputStream().write(0x0b);
            // Stream mode reads the stored file and passes the event bus that init created. Block
            // mode sends the in-memory data and passes no event bus.
            if (message.getTypeModeMessage() == EAIMessage.EnumTypeModeMessage.Stream && message.getFilesource() != null) {
                digest = utilsCopy.copyByStream(MapWorker.getEventBus(getId()),
                        getId(),
                        Long.toString(message.getId()),
                        message.getFilesource().getContent().getSize(),
                        message.getFilesource().getContent().getInputStream(),
                        socket.getOutputStream(),
                        sizeBufferInKo, mapEventEAI, true);
            } else if (message.getTypeModeMessage() == EAIMessage.EnumTypeModeMessage.Block && message.getData() != null) {
                // The byte array is copied into a buffer only to obtain an InputStream of known
                // size for copyByStream.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bos.write(message.getData());
                digest = utilsCopy.copyByStream(null, getId(), Long.toString(message.getId()), bos.size(),
                        bos.toInputStream(), socket.getOutputStream(), sizeBufferInKo, mapEventEAI, true);
                mapEventEAI.put("filesize", Integer.toString(message.getData().length));
                bos.close();
            } else {
                // No payload is written in this case, yet the end bytes below still follow the
                // start byte, so the peer receives an empty frame and an empty digest is stored.
                logger.error("fichier temporaire non chargé pour " + message.getId() + " " + message.getFilenameTemps());
            }
            socket.getOutputStream().write(0x1c);
            socket.getOutputStream().write(0x0d);

            mapEventEAI.put("digest", digest);
            mapEventEAI.put("operation", "filewriteend");
            DBManager.getInstance().updateDigest(message.getIdHistorique(), digest);
            AnnotatedEchoServer.broadcastMessage(id, EnumFunctionOfWebsocket.EventEAI.getValueOfEnum(), mapEventEAI);
            available.release();
            errorManagement.endTransac();
        } catch (EAIStopOperation e) {
            logger.info(e.getMessage(), e);
            errorManagement.endTransac();
            available.release();
            throw new EAIStopOperation(e.getMessage(), e);
        } catch (Throwable e) {
            // Any other failure closes and nulls the socket, so the next copyFile reconnects
            // instead of reusing a broken stream. The error is then recorded for this worker's id
            // and rethrown as EAIIOException.
            if (socket != null) {
                try {
                    socket.close();
                    socket = null;
                } catch (IOException e1) {
                    logger.error(e1.getMessage(), e1);
                }
            }
            logger.error(e.getMessage(), e);
            errorManagement.triggError(id, e.getLocalizedMessage());
            errorManagement.endTransac();
            available.release();
            throw new EAIIOException(e.getMessage(), e);
        }
    }

    /**
     * Validates only the deserialized fields, without opening a connection, and returns a JSON map
     * such as {"status":"nok","details":"..."}; details appear only when there is a message. A
     * port of "80a" fails the numeric check, and JSON that cannot be parsed reports the mapper's
     * message.
     */
    @Override
    public String doTestConfig(String messageJSON) {
        Map<String, Object> mapRet = new HashMap<>();
        String strDetails = "";
        boolean error = false;

        try {
            MLLPOutputWorker data = deserialize(messageJSON);
            if (data.getServerAddress() == null || data.getServerAddress().length() < 1) {
                strDetails = "Adresse serveur manquant";
                error = true;
            } else if (data.getPortAddress() == null || data.getPortAddress().length() < 1) {
                strDetails = "Adresse serveur manquant";
                error = true;
            } else if (!StringUtils.isNumeric(data.getPortAddress())) {
                strDetails = "Port du serveur doit être un numerique";
                error = true;
            }
        } catch (Exception e) {
            logger.debug("Test configuration: " + messageJSON + " resultat: " + e.getLocalizedMessage(), e);
            strDetails = e.getMessage();
            error = true;
        }
        if (error) mapRet.put("status", "nok");
        else mapRet.put("status", "ok");
        if (strDetails.length() > 0) {
            mapRet.put("details", strDetails);
        }
        try {
            return YxeaiApplication.flowsManager.mapper.writeValueAsString(mapRet);
        } catch (JsonProcessingException e) {
            logger.error(e.getMessage(), e);
            return e.getMessage();
        }
    }

    @Override
    public Object getById(String id) {
        // Returns this worker only when its id equals the given one, since the worker has no
        // children to search.
        if (this.id.compareTo(id) == 0) {
            return this;
        } else return null;
    }

    @Override
    public List<TypeErrorDescription> getListErrors(List<TypeErrorDescription> listError) {
        return errorManagement.getListErrors(listError);
    }

    @Override
    public void init(String idFather) {
        this.idFather = idFather;
        // Besides registering the worker, creates the event bus that copyFile passes to UtilsCopy
        // for Stream-mode messages.
        MapWorker.addElement(id, this);
        MapWorker.createEventBus(getId());
    }

    @Override
    public void removeChildElement(String id) {

    }

    public EnumTypeFileGenerator getTypeFileGenerator() {
        return typeFileGenerator;
    }

    public void setTypeFileGenerator(EnumTypeFileGenerator typeFileGenerator) {
        this.typeFileGenerator = typeFileGenerator;
    }

    public String getUniqueFilename() {
        return uniqueFilename;
    }

    public void setUniqueFilename(String uniqueFilename) {
        this.uniqueFilename = uniqueFilename;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getPortAddress() {
        return portAddress;
    }

    public void setPortAddress(String portAddress) {
        this.portAddress = portAddress;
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
        return nameTypeProcessor;
    }

    public CommonOutputOptions getCommonOutputOptions() {
        return commonOutputOptions;
    }

    public void setCommonOutputOptions(CommonOutputOptions commonOutputOptions) {
        this.commonOutputOptions = commonOutputOptions;
    }

    @Override
    public MLLPOutputWorker deserialize(String messageJSON) throws JsonProcessingException {
        return YxeaiApplication.flowsManager.mapper.readValue(messageJSON, MLLPOutputWorker.class);
    }

    @Override
    public void copyData(MLLPOutputWorker source) {
        this.id = source.id;
        this.idFather = source.idFather;
        this.makeBackupFile = source.makeBackupFile;
        this.modeComponent = source.modeComponent;
        this.serverAddress = source.serverAddress;
        this.portAddress = source.portAddress;
        this.sizeMaxModeSmallBlockKO = source.sizeMaxModeSmallBlockKO;
        this.typeFileGenerator = source.typeFileGenerator;
        this.uniqueFilename = source.uniqueFilename;
        this.commonOutputOptions = source.getCommonOutputOptions();
    }

    @Override
    Map<String, String> testRemotePath(MLLPOutputWorker data) {
        return null;
    }

    @Override
    public void copyFields(Map<String, Object> map) {
        // Unlike copyData, this always assigns a new UUID, ignoring any id in the map, and always
        // starts the component as DISABLE.
        this.id = UUID.randomUUID().toString();
        this.idFather = (String) map.get("idFather");
        this.serverAddress = (String) map.get("serverAddress");
        this.portAddress = (String) map.get("portAddress");
        // parseBoolean gives true only for "true" in any letter case; a missing value gives false.
        this.makeBackupFile = Boolean.parseBoolean((String) map.get("makeBackupFile"));
        this.modeComponent = EnumModeComponent.DISABLE;
        this.uniqueFilename = (String) map.get("uniqueFilename");
        // A non-numeric value is logged and leaves sizeMaxModeSmallBlockKO as it was.
        if (map.get("sizeMaxModeSmallBlockKO") != null) {
            try {
                sizeMaxModeSmallBlockKO = Integer.parseInt((String) map.get("sizeMaxModeSmallBlockKO"));
            } catch (NumberFormatException e) {
                logger.error("sizeMaxModeSmallBlockKO: " + e.getMessage());
            }
        }
        // typeFileGenerator arrives as an ordinal string, so "0" selects the first constant; a bad
        // or missing value falls back to OriginalFilename.
        if (map.get("typeFileGenerator") != null) {
            try {
                typeFileGenerator = EnumTypeFileGenerator.values()[Integer.parseInt((String) map.get("typeFileGenerator"))];
            } catch (final NumberFormatException | ClassCastException e) {
                typeFileGenerator = EnumTypeFileGenerator.OriginalFilename;
            }
        } else {
            this.typeFileGenerator = EnumTypeFileGenerator.OriginalFilename;
        }
        if (map.get("commonOutputOptions") != null) {
            // The shared mapper converts the nested map into CommonOutputOptions; without the key,
            // the current options are kept.
            this.commonOutputOptions = YxeaiApplication.flowsManager.mapper.convertValue(map.get("commonOutputOptions"), CommonOutputOptions.class);
        }
    }

    @Override
    boolean getMakeBackupFile() {
        return false;
    }

    @Override
    public void openSession(MLLPOutputWorker data) throws EAIIOException {
        try {
            if (this.socket != null) {
                return;
            }
            // establish a connection by providing host and port
            // number
            this.socket = new Socket(this.getServerAddress(), Integer.parseInt(this.getPortAddress()));
        } catch (NumberFormatException | IOException e) {
            logger.error("Erreur accès socket: " + getId() + e.getLocalizedMessage(), e);
            AnnotatedEchoServer.broadcastMessage(getId(), EnumFunctionOfWebsocket.AppException.getValueOfEnum(), e.getLocalizedMessage());
            throw new EAIIOException(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void closeSession(MLLPOutputWorker data) throws EAIIOException {
        // A failing close is logged and broadcast but not thrown, and the socket field then keeps
        // its old value.
        if (this.socket != null) {
            try {
                this.socket.close();
                this.socket = null;
            } catch (IOException e) {
                logger.error("Erreur accès socket: " + getId() + e.getLocalizedMessage(), e);
                AnnotatedEchoServer.broadcastMessage(getId(), EnumFunctionOfWebsocket.AppException.getValueOfEnum(), e.getLocalizedMessage());
            }
        }
    }
}
