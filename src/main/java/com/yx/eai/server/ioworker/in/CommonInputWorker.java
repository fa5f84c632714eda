/*
 * Polls a folder through Apache Commons VFS, pairs each data file with an optional confirmation
 * file, and copies each matched file into the local file store as a message. Configuration comes
 * from JSON (addNew, copyFields, deserialize) or from another instance (copyData), and init
 * registers the worker in MapWorker, resolves its flow executor id and creates its event bus.
 * getListOfObject lists candidates through a shared, lazily built manager, with subclasses
 * supplying the folder through buildCibleObject. doCopyFile then copies each candidate with its
 * own short-lived manager, records a history row and a digest, and can delete the source.
 * stopProcessor closes the shared manager.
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
import com.yx.eai.server.ioworker.EnumTypeFilter;
import com.yx.eai.server.ioworker.ErrorManagement;
import com.yx.eai.server.statics.MessagesUtils;
import com.yx.eai.server.threads.EAIStopOperation;
import com.yx.eai.server.threads.ThreadWorker;
import com.yx.eai.server.types.EAIMessage;
import com.yx.eai.server.types.EnumPhaseEAIMessage;
import com.yx.eai.server.types.EnumStatusEAIMessage;
import com.yx.eai.server.types.FlowExecutor;
import com.yx.eai.server.types.TypeErrorDescription;
import com.yx.eai.server.types.TypeMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.vfs2.FileFilterSelector;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.filter.RegexFileFilter;
import org.apache.commons.vfs2.filter.WildcardFileFilter;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.CLASS, property = "@class")
public abstract class CommonInputWorker
		extends StandardInputWorker<CommonInputWorker, FileObjectToProcess>
		implements StandardInputData {

	
	@JsonProperty
	String uniqueFilename;

	@JsonProperty
	String id;
	
	@JsonProperty
	String idFather;

	/**
	 * Suffix of the confirmation file. When it is null or empty, getListOfObject takes every
	 * matching file without waiting for a confirmation file.
	 */
	@JsonProperty
	String extensionOk="";

	public String getUniqueFilename() {
		return uniqueFilename;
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

	public String getHostPort() {
		return hostPort;
	}

	public void setHostPort(String hostPort) {
		this.hostPort = hostPort;
	}

	public EnumTypeFilter getTypeFilter() {
		return typeFilter;
	}

	public void setTypeFilter(EnumTypeFilter typeFilter) {
		this.typeFilter = typeFilter;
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

	public boolean isRemoveFileReaded() {
		return removeFileReaded;
	}

	public void setRemoveFileReaded(boolean removeFileReaded) {
		this.removeFileReaded = removeFileReaded;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Folder to search. FileInputWorker passes it straight to resolveFile, while the FTP and HDFS
	 * workers append it after the host in their URLs.
	 */
	@JsonProperty
	String dir = "";

	@JsonProperty
	String serverAddress = "";

	@JsonProperty
	String hostPort = "";

	@JsonProperty
	String userId = "";

	/**
	 * Selects how filter is read. Wildcard uses a wildcard pattern, and any other value is treated
	 * as a regular expression.
	 */
	@JsonProperty
	EnumTypeFilter typeFilter = EnumTypeFilter.Wildcard;

	@JsonProperty
	String filter = "";

	@JsonProperty
	String password = "";

	

	/**
	 * Defaults to false here, but addNew and copyFields set it to true when their source has no
	 * removeFileReaded key.
	 */
	@JsonProperty
	public boolean removeFileReaded = false;
	
	boolean modeFullStream=true;
	
	@JsonIgnore
	Logger logger = LoggerFactory.getLogger(CommonInputWorker.class);
	
	/**
	 * Shared listing manager. getListOfObject creates it when it is null, and both a listing
	 * failure and stopProcessor close it and clear it. processRemoveFileReaded resolves files
	 * through it, so it must be non-null when that method runs.
	 */
	StandardFileSystemManager manager;
	
	/**
	 * Set by init and written into every history row by doCopyFile, so init must run before any
	 * copy.
	 */
	private String idFlowExecutor="";
	
	private UtilsCopy utilsCopy;
	
	/**
	 * The id must already be set, because it is the key both for registering this worker and for
	 * looking up its flow executor. The event bus is created last, after the parent init, and is
	 * keyed by getId().
	 */
	@Override
	public void init(String idFather) {
		this.idFather=idFather;
		MapWorker.addElement(id, this);
		idFlowExecutor=MapWorker.getFlowExecutor(id).getId();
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
	 * Copies only configuration fields. idFather, uniqueFilename, the shared manager and
	 * idFlowExecutor keep this instance's values.
	 */
	@Override
	public void copyData(CommonInputWorker source){
		  this.dir=source.dir;
		  this.extensionOk=source.extensionOk;
		  this.typeFilter=source.typeFilter;
		  this.filter=source.filter;
		  this.id=source.id;
		  this.password=source.getPassword();
		  this.userId=source.userId;
	      this.serverAddress=source.serverAddress;
	      this.hostPort=source.hostPort;
		  this.removeFileReaded = source.removeFileReaded;
		  
	}

	// Method call when a new input config is defined
	// Creation input config form json http message
	// Add the new input config to map
	@Override
	public ICommonElement addNew(String idFather,String json) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = mapper.readValue(json, Map.class);
			id = UUID.randomUUID().toString();
			this.idFather=idFather;
			dir = (String) map.get("dir");
			extensionOk = (String) map.get("extensionOk");
			filter = (String) map.get("filter");
			password = (String) map.get("password");
			userId = (String) map.get("userId");
			serverAddress = (String) map.get("serverAddress");
			hostPort = (String) map.get("hostPort");

			// The flag accepts a string or a boolean. A missing key means true, and any other type
			// leaves the current value. For example, "TRUE" parses to true and "yes" to false.
			if (map.get("removeFileReaded") != null) {
				if (map.get("removeFileReaded") instanceof String) {
					removeFileReaded = Boolean.parseBoolean((String) map.get("removeFileReaded"));
				} else if (map.get("removeFileReaded") instanceof Boolean) {
					removeFileReaded = (Boolean) map.get("removeFileReaded");
				}
			} else {
				removeFileReaded = true;
			}

			for (FlowExecutor flowExecutor : YxeaiApplication.flowsManager.flowsSchema.getFlows()) {
				if (flowExecutor.getThreadWorker().getId().compareTo(this.idFather) == 0) {
					ThreadWorker tw = flowExecutor.getThreadWorker();
					// On arrête le FlowExecutorManager
					FlowExecutorManager fm = FlowExecutorManager.mapIdThreadFlowExecutorManager.get(tw.id);
					if (fm != null)
						fm.stop();
					// On ajoute le InputWorker
					tw.addInputWorker(this);
					// On l'ajoute aussi dans la Map des Elem
					MapWorker.getMap().put(this.id, this);
					// On sauvegarde la config
					YxeaiApplication.flowsManager.saveConfig();
					break;
				}
			}
		} catch (JsonProcessingException | InterruptedException e) {
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}
		return this;

	}
	

	@Override
	public void stopProcessor() {
		// Clearing the field makes the next getListOfObject build and init a new manager.
		if (manager != null) {
			manager.close();
			manager = null;
		}
		
	}

	
	@Override
	public void removeChildElement(String id) {
		//have no childs
	}

	/**
	 * The temporary path is pathFileStore, then tmpProcessorDir, then a random UUID, joined with
	 * no separator, so tmpProcessorDir has to supply any separators it needs. The history row is
	 * inserted as INPROCESS before the copy so that a later failure can be marked ERROR. The
	 * message parameter is replaced by a new message that points at the temporary file.
	 */
	@Override
	public EAIMessage doCopyFile(FileObjectToProcess ftd, EAIMessage message, String tmpProcessorDir)
			throws EAIStopOperation, EAIIOException {

		long idMouvement = -1;
		try {
			String tmpFilename = UUID.randomUUID().toString();
			String tmpFullPathFile = YxeaiApplication.curentConfiguration.getYxeaiSettings().getPathFileStore()
					+ tmpProcessorDir + tmpFilename;

			// A local manager that shadows the shared listing manager field. It is used only to
			// write the temporary copy.
			StandardFileSystemManager manager = new StandardFileSystemManager();
			manager.init();
			FileObject tmpFile = manager.resolveFile(tmpFullPathFile);

			idMouvement = DBManager.getInstance().insertHistorique(null, idFlowExecutor, null, this.getId(), ftd.getNameOfObject(),
					tmpProcessorDir + tmpFilename, EnumPhaseEAIMessage.INPROCESS);

			
	        // Hook that runs before the copy; the base version does nothing.
	        this.openSession(this);	
			
			// A new UtilsCopy is made for each copy, using the thread id. Its block size limit
			// comes from the flow executor's sizeMaxModeSmallBlockKO setting, and it returns the
			// digest that is stored on both the message and the history row.
			utilsCopy = new UtilsCopy(getThreadId());
			String digest=utilsCopy.copyByStream(MapWorker.getEventBus(this.getThreadId()), this.getId(),
					Long.toString(idMouvement), -1L, ftd.getReferenceObject().getContent().getInputStream(),
					tmpFile.getContent().getOutputStream(),
					MapWorker.getFlowExecutor(this.getId()).getSettings().sizeMaxModeSmallBlockKO, null, false);
			
			message = new EAIMessage(this.id, tmpFile, TypeMessage.FILE);
			message.setId(idMouvement);
			message.setOriginalFilename(ftd.getNameOfObject());
			message.setDigest(digest);
			DBManager.getInstance().updateDigest(idMouvement, digest);

			logger.info("fichier copié: " + message.getOriginalFilename() + " digest:" + digest);

			

			// Deletes only the data file. A failed delete is logged and does not stop the copy.
			// Confirmation files are removed by processRemoveFileReaded.
			if (removeFileReaded) {
				if (!ftd.getReferenceObject().delete())
					logger.info("Fichier non supprimé: " + ftd.getReferenceObject().getName().getBaseName());
			}

			manager.close();

			ftd.getReferenceObject().close();
		} catch (IOException | EAIIOException e) {
			logger.error(e.getLocalizedMessage(), e);
			// idMouvement stays at -1 until the insert succeeds, so a failure before that point
			// has no history row to mark.
			if (idMouvement > 0) DBManager.getInstance().updateHistoriqueStatus(idMouvement, EnumStatusEAIMessage.ERROR, null);
			throw new EAIIOException(e.getLocalizedMessage(), e);
		}

		return message;
	}

	@Override
	public void restoreFileFromTmp(EAIMessage historiquefile) {
		// Hands the history entry to MessagesUtils together with the manager of this worker's flow
		// executor.
		MessagesUtils messagesUtils = new MessagesUtils();
		messagesUtils.restoreFileFromTmp(MapWorker.getFlowExecutor(this.id).getFlowExecutorManager(), this.getId(),
				historiquefile);
	}
	
	/**
	 * construit les objet à traiter
	 */

	protected abstract FileObject buildCibleObject(CommonInputWorker parametre, StandardFileSystemManager mrg)
			throws FileSystemException, EAIIOException;
	 


	protected String createConnectionString(String hostName, String username, String password, String remoteFilePath) {
		return "sftp://" + username + ":" + password + "@" + hostName + "/" + remoteFilePath;
	}

	/**
	 * SFTP options: strict host key checking, paths relative to the user's home folder, and a
	 * timeout of 10000 ms. processRemoveFileReaded calls this through dynamic dispatch, so a
	 * subclass override changes the options used for deletes.
	 */
	protected FileSystemOptions createDefaultOptions() throws FileSystemException {
		// Create SFTP options
		FileSystemOptions opts = new FileSystemOptions();

		// SSH Key checking
		SftpFileSystemConfigBuilder.getInstance().setStrictHostKeyChecking(opts, "yes");

		// Root directory set to user home
		SftpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(opts, true);

		// Timeout is count by Milliseconds
		SftpFileSystemConfigBuilder.getInstance().setTimeout(opts, 10000);

		return opts;
	}

	

	@Override
	public int getRefreshTime() {
		return 1000;
	}

	@Override
	public ErrorManagement getErrorManagement() {
		return errorManagement;
	}

	@Override
	public Object getById(String id) {
		// Returns this only when the given id equals this worker's id; any other id gives null.
		if (this.id.compareTo(id) == 0) {
			return this;
		}
		return null;
	}
	@Override
	 public List<TypeErrorDescription> getListErrors(List<TypeErrorDescription> listError) {
	    	return errorManagement.getListErrors(listError);
	    }

	/***
	 * delete le fichier passé en paramètre
	 * 
	  * @param f
	 *            le fichier a effacer
	 */
	@Override
	public void processRemoveFileReaded(FileObjectToProcess f) {
		if (!removeFileReaded) {
			return;
		}
		try {

			FileObject remoteFile = manager.resolveFile(f.filesource.getURI().toString(), createDefaultOptions());

			if (remoteFile.exists()) {
				remoteFile.delete();
				logger.debug("Delete file :" + f.filesource.getName().getBaseName());
			}

			remoteFile.close();
			if (f.fileok != null && f.fileok.getName().getBaseName().length() > 0) {
				FileObject remoteFileOk = manager.resolveFile(f.fileok.getURI().toString(), createDefaultOptions());

				if (remoteFileOk.exists()) {
					remoteFileOk.delete();
					logger.debug("Delete file :" + f.fileok.getName().getBaseName());
				}

				remoteFileOk.close();

			}

		} catch (FileSystemException e) {
			logger.error(e.getMessage(), e);
		}
	}
	@Override
	public void copyFields(Map<String, Object> source) {
		dir= (String) source.get("dir");
		extensionOk = (String)source.get("extensionOk");
		typeFilter = (EnumTypeFilter) source.get("typeFilter");
		filter = (String) source.get("filter");
		id = (String)source.get("id");
		password = (String) source.get("password");
		userId = (String) source.get("userId");
		serverAddress = (String) source.get("serverAddress");
		hostPort=(String) source.get("hostPort");
		
		if(source.get("removeFileReaded") !=null) {
			if(source.get("removeFileReaded") instanceof String) {
				removeFileReaded = Boolean.parseBoolean((String)source.get("removeFileReaded"));
			}else if(source.get("removeFileReaded") instanceof Boolean) {
				removeFileReaded = (Boolean) source.get("removeFileReaded");
			}
		}
		else {
			removeFileReaded=true;
		}
		
		
	}

	@Override
	public CommonInputWorker deserialize(String messageJSON) throws JsonProcessingException {
		return YxeaiApplication.flowsManager.mapper.readValue(messageJSON, CommonInputWorker.class);
	}

		
		
	@Override
	public void openSession(CommonInputWorker data) throws EAIIOException {
		//rien ici
	}
	@Override
	public void closeSession() throws EAIIOException {
		//rien ici
	}
	
	/**
	 * do the search
	   * @param data
	 */

								
		@Override
		public List<FileObjectToProcess> getListOfObject(CommonInputWorker data) throws IOException, EAIIOException {
			List<FileObjectToProcess> filesRet = new ArrayList<FileObjectToProcess>();
		    try {

					try {
						if (manager == null) {
							manager = new StandardFileSystemManager();
							manager.init();
						}
						
						
						FileObject remoteFile = buildCibleObject(data, manager);

						FileObject[] filesFiltred;
						// liste des fichiers pointé
						if (data.typeFilter == EnumTypeFilter.Wildcard) {
							filesFiltred = remoteFile.findFiles(new FileFilterSelector(new WildcardFileFilter(data.filter)));
						} else {
							filesFiltred = remoteFile
									.findFiles(new FileFilterSelector(new RegexFileFilter(data.filter)));
						}

						if (data.getExtensionOk() != null && data.getExtensionOk().length() > 0) {
							// liste des fichiers de confirmation
							FileObject[] filesFiltredOk = remoteFile
									.findFiles(new FileFilterSelector(data.typeFilter == EnumTypeFilter.Wildcard
											? new WildcardFileFilter(data.filter + data.getExtensionOk())
											: new RegexFileFilter(data.filter + Pattern.quote(data.getExtensionOk()))));

							for (FileObject file : filesFiltred) {

								if (file.getType() == FileType.FILE) {
									for (FileObject fileok : filesFiltredOk) {
										if (fileok.getType() == FileType.FILE && (file.getName().toString() + data.extensionOk)
												.compareToIgnoreCase(fileok.getName().toString()) == 0) {
											// process ce fichier
											FileObjectToProcess fileToProcess = new FileObjectToProcess();
											fileToProcess.filesource = file;
											fileToProcess.fileok = fileok;
											filesRet.add(fileToProcess);
										}

									}
								}
							}
						} else {
							for (FileObject file : filesFiltred) {

								if (file.getType() == FileType.FILE) {
									FileObjectToProcess fileToProcess = new FileObjectToProcess();
									fileToProcess.filesource = file;
								
									filesRet.add(fileToProcess);
								}
							}
						}

						remoteFile.close();
						return filesRet;
					} catch (Throwable e) {
						logger.debug(e.getMessage(), e);
						manager.close();
						manager = null;
						throw new EAIIOException(e.getMessage(), e);
					}
				
				
					
		    }catch(Throwable e) {
		    	throw e;
		    }

		}


		/**
		 * @return the userId
		 */
		public String getUserId() {
			return userId;
		}

		/**
		 * @param userId the userId to set
		 */
		public void setUserId(String userId) {
			this.userId = userId;
		}





}
