/*
 * Polls one HTTP resource per run and turns its body into an EAIMessage for the owning flow.
 * doProcessor takes the single semaphore permit and reloads settings. It asks doAcquire for the
 * URL, which the subclass builds with createConnectionString. It downloads the body in block or
 * stream mode and records history rows and counters through DBManager. It then passes the message
 * to the FlowExecutorManager registered for this worker's thread. doSaveConfig takes the same
 * permit, so a configuration change never overlaps a run, and init must run first so that history
 * rows carry the flow executor id.
 */
package com.yx.eai.server.ioworker.in;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.yx.eai.server.YxeaiApplication;
import com.yx.eai.server.core.DBManager;
import com.yx.eai.server.core.ExceptionEAICore;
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
import com.yx.eai.server.threads.ThreadWorker;
import com.yx.eai.server.types.EAIMessage;
import com.yx.eai.server.types.EnumModeFlowExecutor;
import com.yx.eai.server.types.EnumPhaseEAIMessage;
import com.yx.eai.server.types.EnumStatusEAIMessage;
import com.yx.eai.server.types.FlowExecutor;
import com.yx.eai.server.types.FlowExecutorSettings;
import com.yx.eai.server.types.TypeErrorDescription;
import com.yx.eai.server.types.TypeMessage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.CLASS, property="@class")
public abstract class CommonHTTPWorker  extends CommonDataHTTPWorker implements IWorker, ICommonElement {
	
	Pattern patternFileInURL = Pattern.compile("[^\\/]*$"); 
	
	boolean modeFullStream = true;
	/**
	 * Reloaded from SettingsManager at the start of each doProcessor run; it decides block versus
	 * stream download and whether a streamed body is kept in a temporary file.
	 */
	FlowExecutorSettings settings;

    @JsonIgnore
    Logger logger = LoggerFactory.getLogger(CommonHTTPWorker.class);

    /**
     * One fair permit, shared by doProcessor and doSaveConfig, so copyData cannot change
     * connection fields while a download is running.
     */
    @JsonIgnore
	private final Semaphore available = new Semaphore(1, true);
    
    ErrorManagement errorManagement = new ErrorManagement();
    
    /**
     * Created lazily by doStreamCopyFile only when temporary files are kept; stopProcessor closes
     * it and sets it to null so the next streamed run builds a new one.
     */
    StandardFileSystemManager manager;
    
    /**
     * Cached by init and written into every history row; it stays empty if init was not called.
     */
    private String idFlowExecutor = "";

	public void init(String idFather)  {
		this.idFather = idFather;
		// Registration comes before the lookup below, which asks MapWorker for the flow executor
		// under this same id.
		MapWorker.addElement(id, this);
		idFlowExecutor = MapWorker.getFlowExecutor(id).getId();
	}
	
	
	public String getId() {
		return id;
    }
	
	
	public String getIdFather() {
		return idFather;
	}
	
	@Override
	public void setIdFather(String idFather) {
		this.idFather = idFather;
	}


	public boolean isRemoveFileReaded() {

		return false;
	}

	public void setRemoveFileReaded(boolean removeFileReaded) {

	}

	public String getThreadId() {
		try {
			// Any missing link in the chain raises NullPointerException, which is turned into a
			// null result rather than passed to the caller.
			return  MapWorker.getFlowExecutor(getId()).getThreadWorker().getId();
		} catch ( NullPointerException e) {
			return null;
		}

	}


	@Override
	public ICommonElement addNew(String idFather, String json) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			Map<String, Object> map = mapper.readValue(json, Map.class);

			id = UUID.randomUUID().toString();
			this.idFather = idFather;
			
			// The casts require JSON strings; a numeric value such as a port written as 8080
			// raises ClassCastException, which is not caught here.
			hostname = (String)map.get("hostname");
			
			username =  (String)map.get("username");
			password =  (String)map.get("password");

			
			
			path = (String)map.get("path");
			port = (String)map.get("port");
			
			for (FlowExecutor flowExecutor : YxeaiApplication.flowsManager.flowsSchema.getFlows()) {
				if (flowExecutor.getThreadWorker().getId().compareTo(this.idFather) == 0 ) {
					
					ThreadWorker tw = flowExecutor.getThreadWorker();
					FlowExecutorManager fm = FlowExecutorManager.mapIdThreadFlowExecutorManager.get(tw.id);
					if (fm != null) {
						fm.stop();
					}
					tw.addInputWorker(this);
					MapWorker.getMap().put(id, this);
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
	public void removeChildElement(String id) {

	}

	@Override
	public void doSaveConfig(String messageJSON){
		try {
			available.acquire();

			try {
				CommonDataHTTPWorker data =  YxeaiApplication.flowsManager.mapper.readValue(messageJSON, CommonDataHTTPWorker.class);
				copyData(data);
				YxeaiApplication.flowsManager.saveConfig();
			} catch (JsonProcessingException e) {
				logger.error(e.getMessage(), e);
			}

		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		}
		available.release();

	}


	@Override
	public String doTestConfig(String messageJSON) {
		Map<String, Object> mapRet = new HashMap<String, Object>(); 

		try {
			CommonDataHTTPWorker data =  YxeaiApplication.flowsManager.mapper.readValue(messageJSON, CommonDataHTTPWorker.class);
			List<FileToProcess> filesToProcess = doAcquire(data); 
			mapRet.put("nbfiles", Integer.toString(filesToProcess.size()));
			List<String> lstFile = new ArrayList<String>();

			for (FileToProcess f : filesToProcess) {
				lstFile.add(f.filesource);
			}
			
			
			
			
			mapRet.put("files", lstFile);
			mapRet.put("status", "ok");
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
		}
	}

	@Override
	public void stopProcessor() {

		if (manager != null) {
			manager.close();
			manager = null;
		}


	}
	@Override
	public void doProcessor() {
		errorManagement.startTransac();

		try {
			available.acquire();

			settings  =  SettingsManager.getSetting(id);

			// The per-worker temporary directory is appended directly to the file store path, so
			// that path must end with a separator.
			String tmpProcessorDir = id + File.separator;
			Files.createDirectories(Paths.get( YxeaiApplication.curentConfiguration.getYxeaiSettings().getPathFileStore() + tmpProcessorDir));

			List<FileToProcess> filesToProcess = doAcquire(this); 


			for (FileToProcess f : filesToProcess) {
				// Skips a URL this worker still has marked as in process, so a slow earlier run is
				// not fetched a second time.
				if (!FlowExecutorManager.isFileInProcess(id, f.filesource)) {
					FlowExecutorManager.addFileInProcess(id, f.filesource);
					logger.debug("Process file:" +  f.filesource);
					EAIMessage message =  null;
					

					// The pending counter goes up by one here and down by one in the finally
					// block, so each file leaves it unchanged.
					DBManager.getInstance().updateCpt(id, EnumStatusEAIMessage.PENDING, 1);
					try {


						if (settings.modeFlowExecutor == EnumModeFlowExecutor.STREAM) {
							message = doStreamCopyFile(f, message, tmpProcessorDir);
						} else {
							message = doBlockCopyFile(f, message, tmpProcessorDir);
						}
						
						

						HashMap<String, String> mapEventEAI = new HashMap<>();
						mapEventEAI.put("operation", "fileread");
						mapEventEAI.put("filename", f.filesource);
						AnnotatedEchoServer.broadcastMessage(id, EnumFunctionOfWebsocket.EventEAI.getValueOfEnum(), mapEventEAI);
						
						
								
								

						// History is marked OK once the download succeeds, before the message is
						// handed on; the second update below then sets the phase to SENDED.
						DBManager.getInstance().updateHistoriqueStatus(message.getId(), EnumStatusEAIMessage.OK, null);
						DBManager.getInstance().updateCpt(id, EnumStatusEAIMessage.OK, 1);
						
						// With no manager for this thread, the in-process mark is cleared here so
						// the next poll can fetch the URL again; otherwise this method leaves the
						// mark set.
						FlowExecutorManager fem = FlowExecutorManager.mapIdThreadFlowExecutorManager.get(getThreadId());
						if (fem != null) {
							message = fem.process(message);
						} else {
							FlowExecutorManager.removeFileInProcess (getId(), f.filesource);
						}
					
						

						DBManager.getInstance().updateHistoriqueStatus(message.getId(), EnumStatusEAIMessage.OK, EnumPhaseEAIMessage.SENDED);
						
						
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
						errorManagement.triggError(id, e.getLocalizedMessage());
						DBManager.getInstance().updateCpt(id, EnumStatusEAIMessage.ERROR, 1);
						FlowExecutorManager.removeFileInProcess(id, f.filesource);
						
						if (message != null) {
                            DBManager.getInstance().updateHistoriqueStatus(message.getId(), EnumStatusEAIMessage.ERROR, null);
                        }

					} finally {
						DBManager.getInstance().updateCpt(id, EnumStatusEAIMessage.PENDING, -1);

					}
				} else {
					logger.debug("Evitement de chargement pour: " + this.id + ":" +  f.filesource);
				}
			}

			
			
			
			
			// Each of the three exits releases the permit exactly once, so the next poll or
			// configuration save is not blocked.
			available.release();
		} catch (InterruptedException e) {
			logger.error(e.getMessage(),e);
			available.release();
		} catch (EAIIOException | IOException | ExceptionEAICore | RuntimeException e) {
			logger.error(e.getMessage(),e);
			errorManagement.triggError(id, e.getLocalizedMessage());
			available.release();
		}
		
		errorManagement.endTransac();
	}


	/**
	 * Inserts the history row with the relative temporary path before downloading. It then writes
	 * the URL body to the temporary file and reads that file back fully into the message bytes.
	 */
	private EAIMessage doBlockCopyFile(FileToProcess f, EAIMessage message, String tmpProcessorDir) throws Exception {
		String tmpFilename = UUID.randomUUID().toString();
		String tmpFullPathFile = YxeaiApplication.curentConfiguration.getYxeaiSettings().getPathFileStore() + tmpProcessorDir + tmpFilename;
		long idMouvement =  DBManager.getInstance().insertHistorique(null, idFlowExecutor,  null, getId(), f.filesource, tmpProcessorDir + tmpFilename, EnumPhaseEAIMessage.INPROCESS);
		copyByStream(new URL(f.filesource).openStream(), new FileOutputStream(tmpFullPathFile));
		
		InputStream bis = new BufferedInputStream(new FileInputStream(tmpFullPathFile));
	
		message = new EAIMessage(id, IOUtils.toByteArray(bis), TypeMessage.FILE);
		bis.close();
		message.setId(idMouvement);
		Matcher matcher = patternFileInURL.matcher(f.filesource);
		message.setOriginalFilename(matcher.find() ? matcher.group(0) : f.filesource);
		return message;
	}


	/**
	 * Keeping temporary files writes the body through VFS and gives the message the FileObject
	 * instead of bytes. Otherwise the history row has no temporary path, and the body is read into
	 * memory only when the response code is 200.
	 */
	private EAIMessage doStreamCopyFile(FileToProcess f, EAIMessage message, String tmpProcessorDir) throws Exception {
		URL url = new URL(f.filesource);
		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		InputStream inputStream = httpConn.getInputStream();

		if (settings.keepTmpInputFile) {
			if (manager == null) {
				manager = new StandardFileSystemManager();
				manager.init();
			}
			String tmpFilename = UUID.randomUUID().toString();
			String tmpFullPathFile = YxeaiApplication.curentConfiguration.getYxeaiSettings().getPathFileStore() + tmpProcessorDir + tmpFilename;
			FileObject tmpFile = manager.resolveFile(tmpFullPathFile);
			long idMouvement =  DBManager.getInstance().insertHistorique(null, idFlowExecutor,  null, getId(), f.filesource, tmpProcessorDir + tmpFilename, EnumPhaseEAIMessage.INPROCESS);
			copyByStream(inputStream, tmpFile.getContent().getOutputStream(8192));

			message = new EAIMessage(id, tmpFile, TypeMessage.FILE);
			message.setId(idMouvement);
		} else {
			long idMouvement =  DBManager.getInstance().insertHistorique(null, idFlowExecutor,  null, getId(), f.filesource, null, EnumPhaseEAIMessage.INPROCESS);

			int responseCode = httpConn.getResponseCode();


			if (responseCode == 200) {
				message = new EAIMessage(id, IOUtils.toByteArray(inputStream), TypeMessage.FILE);
				message.setId(idMouvement);
			}
		}
		
		Matcher matcher = patternFileInURL.matcher(f.filesource); 
		if (matcher.find()) { 
			message.setOriginalFilename(matcher.group(0)); 
		}
		
		
		// In the kept-file branch copyByStream has already closed this stream; here it is closed
		// again.
		inputStream.close();
		return message;
	}


	/**
	 * Copies in 32768-byte chunks and flushes after every ten chunks, that is every 327,680 bytes.
	 * The nested finally blocks close the output stream and then the input stream, even when a
	 * read or write fails.
	 */
	private void copyByStream(InputStream is, OutputStream os)
			throws IOException {
		try {
			try {
				byte[] buffer = new byte[32768];
				int len;
				int cptFlux = 10;
				while ((len = is.read(buffer)) > 0) {
					os.write(buffer, 0, len);
					// flush every 10 chunks
					cptFlux--;
					if (cptFlux == 0)	{
					    cptFlux = 10;
						os.flush();
					}
				}
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
	}
	
	
	/**
	 * Returns a one-element list holding the URL that the subclass builds from the given data. Any
	 * Throwable, including errors, is logged at debug level and rethrown as EAIIOException.
	 */
	public List<FileToProcess> doAcquire(CommonDataHTTPWorker parametre) throws IOException, EAIIOException {
		List<FileToProcess> filesRet = new ArrayList<FileToProcess>();

		try {
			FileToProcess fileToProcess = new FileToProcess();
			fileToProcess.filesource = createConnectionString(parametre);
			filesRet.add(fileToProcess);
			return filesRet;
		} catch (Throwable e) {
			logger.debug(e.getMessage(), e);
			throw new EAIIOException(e.getMessage(), e);
		}
	}
	
	
	
	
	
	@Override
	public void restoreFileFromTmp(EAIMessage historiquefile) {
		MessagesUtils messagesUtils = new MessagesUtils();
		messagesUtils.restoreFileFromTmp(MapWorker.getFlowExecutor(id).getFlowExecutorManager(),getId(),historiquefile);
	}


	abstract protected FileObject buildCibleObject(CommonDataHTTPWorker data, StandardFileSystemManager fsManager) throws FileSystemException, EAIIOException, URISyntaxException;

	abstract protected String createConnectionString(CommonDataHTTPWorker data);

	abstract protected URI createConnectionURI(CommonDataHTTPWorker data) throws URISyntaxException;

	/**
	 * SFTP options for subclasses: strict host key checking, the user directory treated as root,
	 * and a timeout of 10000.
	 */
	protected FileSystemOptions createDefaultOptions() throws FileSystemException {
		FileSystemOptions opts = new FileSystemOptions();
		SftpFileSystemConfigBuilder.getInstance().setStrictHostKeyChecking(opts, "yes");
		SftpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(opts, true);
		SftpFileSystemConfigBuilder.getInstance().setTimeout(opts, 10000);
		return opts;
	}

	
	/**
	 * Fixed value that ignores settings.
	 */
	public int getRefreshTime() {
		return 1000;
	}
	
	
	@Override
	public ErrorManagement getErrorManagement() {
		return this.errorManagement;
	}

	@Override
	public Object getById(String id) {
		if (this.id.compareTo(id) ==0) {
			return this;
		}
		return null;
	}
	
	
	@Override
	public List<TypeErrorDescription> getListErrors(List<TypeErrorDescription> listError) {
		return errorManagement.getListErrors(listError);
	}

	@Override
	public String getNameTypeProcessor() {
		return "HTTP Input";
	}
	
	/**
	 * Holds one source URL; filesource is both the download address and the key used for the
	 * in-process marks.
	 */
	class FileToProcess {
        public String filesource;
    }


}
