/*
 * Reads files from an SMB share as an input worker: getListOfObject lists the configured directory
 * with a filter, doCopyFile streams each file into a local temporary file and wraps it in an
 * EAIMessage, and processRemoveFileReaded can then delete the remote file. Settings arrive through
 * JSON, through a field map or by copying another instance. One SMBClient and Session pair is held
 * in fields and shared by all these calls. openSession creates the pair only when no client exists
 * and closeSession tears it down, so the remote operations expect a session opened beforehand,
 * directly or through listing or copying.
 */
package com.yx.eai.server.ioworker.in;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.protocol.transport.TransportException;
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
import com.yx.eai.server.threads.EAIStopOperation;
import com.yx.eai.server.types.EAIMessage;
import com.yx.eai.server.types.EnumPhaseEAIMessage;
import com.yx.eai.server.types.EnumStatusEAIMessage;
import com.yx.eai.server.types.TypeMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.CLASS, property = "@class")
public class SMBInputWorker extends StandardInputWorker<SMBInputWorker, SambaObjectToProcess> implements StandardInputData {
	@JsonIgnore
	UtilsCopy utilsCopy;
	@JsonIgnore
	Logger logger = LoggerFactory.getLogger(SMBInputWorker.class);
	@JsonIgnore
	ErrorManagement errorManagement = new ErrorManagement();
	/**
	 * Fair semaphore with a single permit: at most one holder at a time, and waiters acquire in
	 * arrival order.
	 */
	@JsonIgnore
	private final Semaphore available = new Semaphore(1, true);
	@JsonProperty
	private String id;
	@JsonProperty
	private String idFather;
	@JsonProperty
	private String dir;
	@JsonProperty
	private String extensionOk;
	@JsonProperty
	private String filter;
	@JsonProperty
	EnumTypeFilter typeFilter = EnumTypeFilter.Wildcard;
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
	 * Identifier of the owning flow executor, resolved in init and recorded on each history row;
	 * it stays empty until init runs.
	 */
	@JsonIgnore
	private String idFlowExecutor = "";
	/**
	 * A non-null client marks an open connection: openSession skips reconnecting while it is set,
	 * and the failure paths reset it to null so the next call connects again.
	 */
	SMBClient client;
	Session session;

	
	
	
	@Override
	public void init(String idFather)  {
		// Registers this worker under its id before looking up the flow executor by that same id,
		// then runs the parent initialisation, so id must already be set.
		this.idFather = idFather;
		MapWorker.addElement(id, this);
		idFlowExecutor = MapWorker.getFlowExecutor(id).getId();
		super.init(idFather);
	}



	public Logger getLogger() {
		return logger;
	}



	public void setLogger(Logger logger) {
		this.logger = logger;
	}



	@Override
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
		this.idFather = idFather;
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



	@Override
	public SMBInputWorker deserialize(String messageJSON) throws JsonProcessingException {
		// Uses the application-wide mapper, where the @class property selects the concrete type.
		return YxeaiApplication.flowsManager.mapper.readValue(messageJSON, SMBInputWorker.class);
	}



	@Override
	public void copyData(SMBInputWorker source) {
		this.dir = source.getDir();
		this.extensionOk = source.getExtensionOk();
		this.filter = source.getFilter();
		this.id = source.getId();
		this.userId = source.getUserId();
		this.password = source.getPassword();
		this.serverAddress = source.getServerAddress();
		this.removeFileReaded = source.isRemoveFileReaded();
		this.domain = source.domain;
		this.sharename = source.sharename;
	}



	@Override
	public void copyFields(Map<String, Object> map) {
		// A missing key sets the field to null, and a non-String value fails the cast with
		// ClassCastException.
		this.dir  = (String)map.get("dir");
		this.extensionOk  = (String)map.get("extensionOk");
		this.filter  = (String)map.get("filter");
		this.password  = (String)map.get("password");
		this.userId  = (String)map.get("userId");
		this.serverAddress  = (String)map.get("serverAddress");
		this.domain  = (String)map.get("domain");
		this.sharename  = (String)map.get("sharename");
		
		// An absent removeFileReaded defaults to true. A String is parsed ignoring case, so "TRUE"
		// gives true and "yes" gives false; a value that is neither String nor Boolean leaves the
		// field unchanged.
		if (map.get("removeFileReaded") != null) 
		{
			if (map.get("removeFileReaded")  instanceof String)
			{
				this.removeFileReaded = Boolean.parseBoolean((String) map.get("removeFileReaded"));
			}
			else if (map.get("removeFileReaded")  instanceof Boolean)
			{
				this.removeFileReaded = (Boolean) map.get("removeFileReaded");
			}
		}
		else this.removeFileReaded = true;
		
	}



	// Nesting depth of listing attempts, used to retry once after a transport failure
	private static   int nbTry = 0;
	/**
	 * Connects if needed, opens the share and turns each matching directory entry into a
	 * SambaObjectToProcess that carries the entry and its end-of-file size.
	 */
	@Override
	public List<SambaObjectToProcess> getListOfObject(SMBInputWorker data) throws IOException, EAIIOException {
		ArrayList<SambaObjectToProcess> lstFile = new ArrayList<SambaObjectToProcess>();
		try {
			// The counter is static, so every instance of this worker class shares it.
			nbTry++;
			openSession(data);	
			try(DiskShare share =  (DiskShare) session.connectShare(data.getSharename()))
				{
				
					// The dir and filter come from the data argument, while the session used comes
					// from this instance's fields.
					for (FileIdBothDirectoryInformation f : share.list(data.getDir(), data.getFilter()))
					{
						SambaObjectToProcess object = new SambaObjectToProcess();
						object.setReferenceObject(f);
						object.setSize(f.getEndOfFile());
						lstFile.add(object);
					}
					nbTry--;
					return lstFile;
				}
			}
		catch(TransportException t)
		{
			// The broken connection is discarded so that the next openSession builds a fresh one.
			logger.error(t.getLocalizedMessage(), t);
			session.close();
			client.close();
			session = null;
			client = null;
			// The give-up branch runs only when the counter is above one at the moment of failure;
			// it returns the list gathered so far instead of throwing.
			if (nbTry>1)
			{
				logger.error("fin de tentative pour obtenir les objets") ;
				nbTry--;
				return lstFile;
			}
			// Otherwise the counter is restored and the whole listing, reconnection included, runs
			// again through recursion.
			nbTry--;
			return this.getListOfObject(data);
			}
		
		
	}

	
	@Override
	public void setId(String id) {
		this.id =  id;
	}



	@Override
	public void processRemoveFileReaded(SambaObjectToProcess f) 
	{
		// Does nothing unless removeFileReaded is set, and relies on a session already opened by
		// listing or copying.
		if (!removeFileReaded) return;
		try(DiskShare share =  (DiskShare) session.connectShare(sharename)) {
		 // The dir is prefixed with no separator added, so dir "in/" and name "a.txt" give
		 // "in/a.txt"; a null dir means the share root.
		 share.rm((dir==null?"":dir)+f.getNameOfObject());
		 
		} catch (IOException e) {
			// Deletion failures are logged and not rethrown, so processing goes on.
			logger.error(e.getLocalizedMessage(), e);
		}
	}



	@Override
	public EAIMessage doCopyFile(SambaObjectToProcess dataSource, EAIMessage message, String tmpProcessorDir) 
					throws EAIStopOperation, EAIIOException {
		
		long idMouvement = -1;
		try {
			// The temporary name is a random UUID placed under the configured file store path plus
			// tmpProcessorDir, again joined with no separator added.
			String tmpFilename = UUID.randomUUID().toString();
			String tmpFullPathFile = YxeaiApplication.curentConfiguration.getYxeaiSettings().getPathFileStore() +  tmpProcessorDir 
					 + tmpFilename;
			
			  StandardFileSystemManager manager = new StandardFileSystemManager();
              manager.init();
              FileObject tmpFile = manager.resolveFile(tmpFullPathFile);
			// The history row is inserted as INPROCESS before any remote access, so a later
			// failure can mark it ERROR through idMouvement.
			idMouvement = DBManager.getInstance().insertHistorique(null, this.idFlowExecutor, null, this.getId() , dataSource.getNameOfObject(), tmpProcessorDir + tmpFilename,EnumPhaseEAIMessage.INPROCESS);
			openSession(this);
			try(DiskShare share =  (DiskShare) session.connectShare(sharename) )
			{
				Set<SMB2ShareAccess> s = new HashSet<>();
				// Only the first member of SMB2ShareAccess.ALL, in its iteration order, is
				// requested as share access.
				s.add(SMB2ShareAccess.ALL.iterator().next());
				
				// Opens an existing file for reading data only; FILE_OPEN makes the call fail
				// rather than create a missing file.
				File fileRead = share.openFile((dir==null?"":dir)+dataSource.getNameOfObject(), EnumSet.of(AccessMask.FILE_READ_DATA), null, s, SMB2CreateDisposition.FILE_OPEN, null);
				utilsCopy =  new UtilsCopy(getThreadId());
				// The copy returns a digest of the streamed content, which is stored both on the
				// message and in the history row.
				String digest = utilsCopy.copyByStream(MapWorker.getEventBus(getThreadId()), getId(), Long.toString(idMouvement), -1L, fileRead.getInputStream(), tmpFile.getContent().getOutputStream(), MapWorker.getFlowExecutor(getId()).getSettings().sizeMaxModeSmallBlockKO,null,false);
				fileRead.close();
				
				// The incoming message argument is replaced by a new FILE message that points at
				// the temporary file.
				message=new EAIMessage(id, tmpFile,TypeMessage.FILE);
				
				message.setDigest(digest);
				message.setId(idMouvement);
				message.setOriginalFilename(dataSource.getNameOfObject());
				DBManager.getInstance().updateDigest(idMouvement, digest);
			}
			manager.close();
		} catch (IOException | EAIIOException e) {
			logger.error(e.getLocalizedMessage(), e);
			// The status update needs a positive id, so a failure before the history insert is
			// only logged and rethrown.
			if (idMouvement > 0) DBManager.getInstance().updateHistoriqueStatus(idMouvement, EnumStatusEAIMessage.ERROR, null);
			throw new EAIIOException(e.getLocalizedMessage(), e);
		}
		return message;
	}



	@Override
	public void openSession(SMBInputWorker data) throws EAIIOException {
		// While a client exists the existing connection is reused, so the data argument's address
		// and credentials are read only when connecting anew.
		if (this.client!=null) return;
		client = new SMBClient();
		try
		{
			Connection connection = client.connect(data.getServerAddress());
			// A null password fails here with NullPointerException, which the catch turns into
			// EAIIOException.
			AuthenticationContext ac = new AuthenticationContext(data.getUserId(), data.getPassword().toCharArray(), data.getDomain());
			session = connection.authenticate(ac);
		}
		catch(Exception e)
		{
			// allow a later call to retry the connection
			client = null;
			logger.error(e.getMessage(), e);
			throw new EAIIOException(e.getMessage());
		}
		
	}



	@Override
	public void closeSession() throws EAIIOException {
		try
		{
			// The session is closed only while its connection is still up, and the client is
			// closed and nulled whenever present, which lets openSession reconnect later.
			if (session!=null && session.getConnection().isConnected()) 
			{
				session.close();
				session=null;
			}
			if (client!=null)
			{
				client.close();
				client=null;
			}
		}catch(IOException e)
		{
			throw new EAIIOException(e.getMessage());
		}
		
	}
	
	
	

}
