/*
 * Writes flow messages as files on an SMB share through the smbj client. Configuration arrives in
 * two ways: as a whole object through deserialize and copyData, or field by field from a map
 * through copyFields. openSession and closeSession manage the client and session stored on
 * whichever instance is passed in. openSession does nothing while a client exists, so the
 * connection is reused across copyFile calls until closeSession runs. copyFile opens the target
 * file, writes one message in stream, block or plain copy mode, records the digest in DBManager
 * and broadcasts start and end events. testRemotePath checks that the share is writable by
 * creating a temporary file.
 */
package com.yx.eai.server.ioworker.out;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.yx.eai.commons.UtilsCopy;
import com.yx.eai.server.YxeaiApplication;
import com.yx.eai.server.core.DBManager;
import com.yx.eai.server.core.MapWorker;
import com.yx.eai.server.ioworker.EAIIOException;
import com.yx.eai.server.ioworker.EnumTypeFilter;
import com.yx.eai.server.ioworker.ErrorManagement;
import com.yx.eai.server.ioworker.in.SambaObjectToProcess;
import com.yx.eai.server.sockets.AnnotatedEchoServer;
import com.yx.eai.server.sockets.EnumFunctionOfWebsocket;
import com.yx.eai.server.threads.EAIStopOperation;
import com.yx.eai.server.types.EAIMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ignoreUnknown lets JSON with extra properties load without an error.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.CLASS, property = "@class")
public class SMBOutputWorker extends StandardOutputWorker<SMBOutputWorker,SambaObjectToProcess> implements StandardOutputData{
	@JsonIgnore
	Logger logger= LoggerFactory.getLogger(SMBOutputWorker.class);
	@JsonIgnore
	ErrorManagement errorManagement=new ErrorManagement();
	/**
	 * A fair single permit, exposed through getAvailable and kept out of the JSON.
	 */
	@JsonIgnore
	private final Semaphore available = new Semaphore(1, true);
	
	@JsonProperty
	private String id;
	@JsonProperty
	private String idFather;
	/**
	 * Put directly in front of the file name, so a value needs its own trailing separator: "out\\"
	 * plus "a.txt" gives "out\\a.txt". A null dir means the share root.
	 */
	@JsonProperty
	private String dir;
	@JsonProperty
	private String extensionOk;
	@JsonProperty
	private String filter;
	@JsonProperty
	EnumTypeFilter typeFilter=EnumTypeFilter.Wildcard;
	@JsonProperty
	private String password;
	@JsonProperty
	private String userId;
	@JsonProperty
	private String serverAddress;
	@JsonProperty
	private boolean removeFileReaded;
	@JsonProperty
	private String domain;
	@JsonProperty
	private String sharename;
	/**
	 * Set in init from the flow executor that owns this worker's id.
	 */
	@JsonIgnore
	private String idFlowExecutor="";
	
	/**
	 * Buffer size in kilobytes for stream copies; copyFile falls back to 8 when the value is zero
	 * or negative.
	 */
	@JsonProperty
	public Integer sizeMaxModeSmallBlockKO=8;
	/**
	 * Live connection state. A non-null client makes openSession skip, and closeSession resets
	 * both fields to null.
	 */
	SMBClient client;
	Session session;
	
	@Override
	public void init(String idFather) {
		this.idFather=idFather;
		MapWorker.addElement(id, this);
		idFlowExecutor= MapWorker.getFlowExecutor(this.id).getId();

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
	public String getDir() {
		return dir;
	}
	public void setDir(String dir) {
		this.dir = dir;
	}
	public String getExtensionOk() {
		return extensionOk;
	}
	public void setExtensionOk(String extensionOk) {
		this.extensionOk = extensionOk;
	}
	public String getFilter() {
		return filter;
	}
	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getServerAddress() {
		return serverAddress;
	}
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}
	public boolean isRemoveFileReaded() {
		return removeFileReaded;
	}
	public void setRemoveFileReaded(boolean removeFileReaded) {
		this.removeFileReaded = removeFileReaded;
	}

	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public String getSharename() {
		return sharename;
	}
	public void setSharename(String sharename) {
		this.sharename = sharename;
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
		this.idFather=idFather;
		
	}
	@Override
	public String getId() {
		return id;
	}
	public EnumTypeFilter getTypeFilter() {
		return typeFilter;
	}
	public void setTypeFilter(EnumTypeFilter typeFilter) {
		this.typeFilter = typeFilter;
	}
	
	public Integer getSizeMaxModeSmallBlockKO() {
		return sizeMaxModeSmallBlockKO;
	}
	public void setSizeMaxModeSmallBlockKO(Integer sizeMaxModeSmallBlockKO) {
		this.sizeMaxModeSmallBlockKO = sizeMaxModeSmallBlockKO;
	}


	@Override
	public SMBOutputWorker deserialize(String messageJSON) throws JsonProcessingException {
		return YxeaiApplication.flowsManager.mapper.readValue(messageJSON, SMBOutputWorker.class);
	}
	@Override
	public void copyData(SMBOutputWorker source) {
		this.dir=source.getDir();
		this.extensionOk=source.getExtensionOk();
		this.filter=source.getFilter();
		this.id=source.getId();
		this.userId=source.getUserId();
		this.password= source.getPassword();
		this.serverAddress=source.getServerAddress();
		this.removeFileReaded=source.isRemoveFileReaded();
		this.domain=source.domain;
		this.sharename= source.sharename;
		this.uniqueFilename=source.uniqueFilename;
		this.setModeComponent(source.getModeComponent());
		this.sizeMaxModeSmallBlockKO=source.sizeMaxModeSmallBlockKO;
	}
	
	@Override
	public void copyFields(Map<String,Object> map) {
		this.dir=(String)map.get("dir");
		this.extensionOk=(String)map.get("extensionOk");
		this.filter=(String)map.get("filter");
		this.password=(String)map.get("password");
		this.userId=(String)map.get("userId");
		this.serverAddress=(String)map.get("serverAddress");
		this.domain=(String)map.get("domain");
		this.sharename=(String)map.get("sharename");

		// The value is parsed from a String: "16" gives 16, while a non-numeric value is logged
		// and the previous size is kept.
		if (map.get("sizeMaxModeSmallBlockKO")!=null) {
			try {
				this.sizeMaxModeSmallBlockKO=Integer.parseInt( (String)map.get("sizeMaxModeSmallBlockKO"));
			} catch (NumberFormatException e) {
				logger.error("sizeMaxModeSmallBlockKO: "+e.getMessage());
			}
		}

		// Accepts a Boolean or a "true"/"false" string. A missing key means true, and any other
		// type leaves the current value.
		if (map.get("removeFileReaded")!=null) {
			if (map.get("removeFileReaded") instanceof String) {
				this.removeFileReaded=Boolean.parseBoolean( (String)map.get("removeFileReaded"));
			} else if (map.get("removeFileReaded") instanceof Boolean) {
				this.removeFileReaded=(Boolean)map.get("removeFileReaded");
			}
		} else {
			this.removeFileReaded=true;
		}
	}
	@Override
	public void setId(String id) {
		this.id=id;
		
	}

	@Override
	public void openSession(SMBOutputWorker data) throws EAIIOException {
		if (data.client!=null) return;
		data.client = new SMBClient();
		try {
			Connection connection = data.client.connect(data.getServerAddress());
			AuthenticationContext ac = new AuthenticationContext(data.getUserId(), data.getPassword().toCharArray(), data.getDomain());
			// Only the session is kept; closeSession reaches the connection again through
			// session.getConnection().
			data.session = connection.authenticate(ac);
		} catch (Exception e) {
			// allow a later call to retry the connection
			data.client=null;
			logger.error(e.getMessage(),e);
			throw new EAIIOException(e.getMessage());
		}
	}
	@Override
	public void closeSession(SMBOutputWorker data) throws EAIIOException {
		
		try {
			if (data.session!=null && data.session.getConnection().isConnected()) {
				data.session.close();
				data.session=null;
			}
			if (data.client!=null) {
				data.client.close();
				data.client=null;
			}
		} catch (IOException e) {
			throw new EAIIOException(e.getMessage());
		}
	}

	@Override
	public void copyFile(EAIMessage message, String filename) throws EAIIOException, EAIStopOperation {
		HashMap<String, String> mapEventEAI=new HashMap<>();
		StandardFileSystemManager manager = new StandardFileSystemManager();
		try {
			manager.init();
			openSession(this);
			UtilsCopy utilsCopy=new UtilsCopy(getId());
			// Example: sizeMaxModeSmallBlockKO 32 gives a 32 KB buffer, while 0 or -1 keeps 8.
			int sizeBufferInKo=8;
			if (this.sizeMaxModeSmallBlockKO>0) {
				sizeBufferInKo=this.sizeMaxModeSmallBlockKO;
			}
			try (DiskShare share = (DiskShare) session.connectShare(sharename)){
				Set<FileAttributes> fileAttributes =new HashSet<>();
				fileAttributes.add(FileAttributes.FILE_ATTRIBUTE_NORMAL);
				Set<SMB2CreateOptions> createOptions = new HashSet<>();
				createOptions.add(SMB2CreateOptions.FILE_RANDOM_ACCESS);
				File fileWrite=share.openFile(((dir==null)?"":dir)+filename,
						new HashSet<>(Arrays.asList(AccessMask.GENERIC_ALL)),
						fileAttributes,
						SMB2ShareAccess.ALL,
						SMB2CreateDisposition.FILE_OVERWRITE_IF,
						createOptions);
				
				mapEventEAI.put("operation", "filewritestart");
				mapEventEAI.put("filename", filename);
				// The start event carries only the operation and the file name; filesize and
				// digest are added later and appear only in the end event.
				AnnotatedEchoServer.broadcastMessage(this.id, EnumFunctionOfWebsocket.EventEAI.getValueOfEnum(), mapEventEAI);
				String digest="";
				// Stream mode with a source file goes through UtilsCopy, which uses the event bus
				// and the message id and is the only branch that produces a digest.
				if (message.getTypeModeMessage()==EAIMessage.EnumTypeModeMessage.Stream && message.getFilesource()!=null) {
					digest=utilsCopy.copyByStream(MapWorker.getEventBus(this.getId()),this.getId(), Long.toString(message.getId()), message.getFilesource().getContent().getSize(),message.getFilesource().getContent().getInputStream(), fileWrite.getOutputStream(), sizeBufferInKo,mapEventEAI,false);
					fileWrite.flush();
				} else {
					// Block mode writes the whole in-memory byte array starting at file offset 0.
					if (message.getTypeModeMessage()==EAIMessage.EnumTypeModeMessage.Block) {
						mapEventEAI.put("filesize", Integer.toString(message.getData().length));
						fileWrite.write(message.getData(), 0);
						fileWrite.flush();
					}else {
						// Any other mode copies the source file's input stream through the private
						// copyByStream and then closes the source file.
						mapEventEAI.put("filesize", Long.toString( message.getFilesource().getContent().getSize()));
						logger.debug("File write: "+filename+" write ");
						copyByStream(message.getFilesource().getContent().getInputStream(),fileWrite);
						message.getFilesource().close();
					}
				}
				fileWrite.close();
				mapEventEAI.put("digest", digest);
				// The digest is stored against the message's history id even when it is still the
				// empty string from the block or plain branches.
				DBManager.getInstance().updateDigest(message.getIdHistorique(),digest);
			}
			mapEventEAI.put("operation", "filewriteend");
			AnnotatedEchoServer.broadcastMessage(this.id, EnumFunctionOfWebsocket.EventEAI.getValueOfEnum(), mapEventEAI);
		} catch (IOException e) {
			throw new EAIIOException(e.getMessage(),e);
		} finally {
			if (manager!=null) {
				manager.close();
			}
		}
	}
	/**
	 * Reads 8192-byte chunks into the SMB file and flushes every 10 chunks. The finally blocks
	 * flush and close the file, then close the input, even if a read or write fails.
	 */
	private void copyByStream(InputStream is, File f) throws EAIIOException {
		try  {
			try {
				try {
					byte[] buffer = new byte[8192];
					int len;
					int cptFlux=10;
					while ((len = is.read(buffer)) > 0) {
						f.write(buffer,len);
						if (--cptFlux==0) {
							cptFlux=10;
							f.flush();
						}
					}
				} finally {
					f.flush();
					f.close();
				}
			} finally{
				is.close();
			}
		}catch (IOException e) {
			throw new EAIIOException(e.getMessage(),e);
		}
		
	}
	/**
	 * Creates "test$$.$$" in the configured directory on data's share and marks it
	 * delete-on-close. The result holds status "ok" with details, or "nok" with the exception
	 * message. The session is closed in every case, and a failed close also reports "nok".
	 */
	@Override
	Map<String, String> testRemotePath(SMBOutputWorker data) {
		HashMap<String, String> mapRet=new HashMap<>();
		try {
			openSession(data);
			try (DiskShare share = (DiskShare) data.session.connectShare(data.sharename)){
				Set<FileAttributes> fileAttributes =new HashSet<>();
				fileAttributes.add(FileAttributes.FILE_ATTRIBUTE_NORMAL);
				Set<SMB2CreateOptions> createOptions = new HashSet<>();
				createOptions.add(SMB2CreateOptions.FILE_RANDOM_ACCESS);
				File fileWrite=share.openFile(((dir==null)?"":dir)+"test$$.$$",
						new HashSet<>(Arrays.asList(AccessMask.GENERIC_ALL)),
						fileAttributes,
						SMB2ShareAccess.ALL,
						SMB2CreateDisposition.FILE_OVERWRITE_IF,
						createOptions);
				fileWrite.deleteOnClose();
			}
			mapRet.put("details", "test ok");
			mapRet.put("status", "ok");
		} catch (Exception e) {
			mapRet.put("exception", e.getMessage());
			mapRet.put("status", "nok");
			logger.error(e.getMessage(),e);
		} finally {
			try {
				closeSession(data);
			} catch (EAIIOException e) {
				mapRet.put("exception", e.getMessage());
				mapRet.put("status", "nok");
				logger.error(e.getMessage(),e);
			}
		}
		return mapRet;
	}
	@Override
	boolean getMakeBackupFile() {
		return false;
	}

}
