/*
 * Loads the flow configuration from the JSON file named in the application settings into a
 * FlowsSchema, brings up the database layer, replays temporary files and starts each flow's
 * manager. Later it writes the schema back, reprocesses stored messages, gathers errors and stops
 * managers. The shared state is flowsSchema, which is null until load succeeds, so getListErrors,
 * stop and saveConfig depend on load having run first. Worker and processor types travel in the
 * JSON under their class names, so a mapper must know them before reading or writing. Reprocessing
 * finds its target nodes through the static MapWorker registry.
 */
package com.yx.eai.server.core;

import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.yx.eai.server.YxeaiApplication;
import com.yx.eai.server.core.processors.Processors;
import com.yx.eai.server.ioworker.EAIIOException;
import com.yx.eai.server.ioworker.in.FTPInputWorker;
import com.yx.eai.server.ioworker.in.FileInputWorker;
import com.yx.eai.server.ioworker.in.HDFSInputWorker;
import com.yx.eai.server.ioworker.in.HTTPInputWorker;
import com.yx.eai.server.ioworker.in.KafkaInputWorker;
import com.yx.eai.server.ioworker.in.SFTPInputWorker;
import com.yx.eai.server.ioworker.in.SMBInputWorker;
import com.yx.eai.server.ioworker.out.CommonOutputOptions;
import com.yx.eai.server.ioworker.out.EnumTypeFileGenerator;
import com.yx.eai.server.ioworker.out.FTPOutputWorker;
import com.yx.eai.server.ioworker.out.FileOutputWorker;
import com.yx.eai.server.ioworker.out.MLLPOutputWorker;
import com.yx.eai.server.ioworker.out.NullOutputWorker;
import com.yx.eai.server.ioworker.out.SFTPOutputWorker;
import com.yx.eai.server.ioworker.out.SMBOutputWorker;
import com.yx.eai.server.sockets.AnnotatedEchoServer;
import com.yx.eai.server.sockets.EnumFunctionOfWebsocket;
import com.yx.eai.server.statics.MessagesUtils;
import com.yx.eai.server.threads.ThreadWorker;
import com.yx.eai.server.types.CriteriaSearch;
import com.yx.eai.server.types.EAIMessage;
import com.yx.eai.server.types.FlowExecutor;
import com.yx.eai.server.types.FlowExecutorSettings;
import com.yx.eai.server.types.FlowProcessor;
import com.yx.eai.server.types.FlowsSchema;
import com.yx.eai.server.types.TypeErrorDescription;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowsManager {
	Logger logger = LoggerFactory.getLogger(FlowsManager.class);
	/**
	 * Null until load succeeds; setFlowsSchema replaces it without starting or stopping any flow.
	 */
	public FlowsSchema flowsSchema;
	/**
	 * load reads with this mapper, while saveConfig builds a separate one, so configuration added
	 * here does not affect saving.
	 */
	public ObjectMapper mapper = new ObjectMapper();

	public FlowsManager() {
		// Each type id is the fully qualified class name, the same form carried by the @class
		// property of the JsonTypeInfo annotations on IWorker and IOutputProcessor, so a config
		// entry naming one of these classes resolves to it.
		mapper.registerSubtypes(new NamedType(FlowExecutor.class, FlowExecutor.class.getName()));
		mapper.registerSubtypes(new NamedType(FileInputWorker.class, FileInputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(HTTPInputWorker.class, HTTPInputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(SFTPInputWorker.class, SFTPInputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(SMBInputWorker.class, SMBInputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(HDFSInputWorker.class, HDFSInputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(FTPInputWorker.class, FTPInputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(KafkaInputWorker.class, KafkaInputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(FileOutputWorker.class, FileOutputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(SFTPOutputWorker.class, SFTPOutputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(FTPOutputWorker.class, FTPOutputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(SMBOutputWorker.class, SMBOutputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(NullOutputWorker.class, NullOutputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(MLLPOutputWorker.class, MLLPOutputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(CommonOutputOptions.class, CommonOutputOptions.class.getName()));
		mapper.registerSubtypes(new NamedType(ThreadWorker.class, ThreadWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(FlowExecutorSettings.class, FlowExecutorSettings.class.getName()));
		mapper.registerSubtypes(new NamedType(EnumTypeFileGenerator.class, EnumTypeFileGenerator.class.getName()));
		mapper.registerSubtypes(new NamedType(EAIMessage.EnumTypeModeMessage.class, EAIMessage.EnumTypeModeMessage.class.getName()));
		mapper.registerSubtypes(new NamedType(CriteriaSearch.class, CriteriaSearch.class.getName()));
		mapper.registerSubtypes(new NamedType(Processors.class, Processors.class.getName()));
		
		
	}

	public FlowsSchema getFlowsSchema() {
		return flowsSchema;
	}

	public void setFlowsSchema(FlowsSchema flowsSchema) {
		this.flowsSchema = flowsSchema;
	}

	public void load() throws Exception {
		// Turns off detection of creators, getters and is-getters, so properties come from fields,
		// setters and annotations rather than from getters; it is set before readValue so the read
		// uses it.
		mapper.disable(MapperFeature.AUTO_DETECT_CREATORS, MapperFeature.AUTO_DETECT_GETTERS,
				MapperFeature.AUTO_DETECT_IS_GETTERS);
		try {
			// A missing file or malformed JSON surfaces as IOException (Jackson's parse exceptions
			// extend it) and lands in the catch below, which exits the process.
			flowsSchema = mapper.readValue(
					new FileInputStream(new File(YxeaiApplication.curentConfiguration.getYxeaiSettings().getConfigFile())),
					FlowsSchema.class);
			try {
				// A database initialization failure is logged and rethrown wrapped in a plain
				// Exception, which the IOException handler below does not catch, so it propagates
				// out of load to the caller.
				DBManager.getInstance().initSQL();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				logger.error("Fin de l'application");
				throw new Exception(e);
			}
			// Database setup, the file list query and schema init run in this order before any
			// FlowExecutorManager is created.
			DBManager.getInstance().getFileListToProcess();
			flowsSchema.init("");
			// Create all Flow executor
			for (FlowExecutor flowExecutor : flowsSchema.getFlows()) {
				// Every flow gets a manager attached, even one whose thread worker is absent or
				// not running; only flows with a running worker are initialized and later started.
				FlowExecutorManager flowExecutorManager = new FlowExecutorManager(flowExecutor);
				flowExecutor.setFlowExecutorManager(flowExecutorManager);
				// initialization FlowExecutor from tmp files
					for (FlowProcessor flowProcessor : flowExecutor.getFlowsProcessor()) {
						// Traiter les enregistrement en queue
						flowProcessor.processFileFromTmp();
					} // end for flowExecutor.getFlowsProcessor()
					// initialisation du thread superviseur
					if (flowExecutor.getThreadWorker() != null && flowExecutor.getThreadWorker().isRunning) {
						// Runs after every processor of this flow has replayed its temporary
						// files.
						flowExecutorManager.init();
					}
			} // end for flowsSchema.getFlows()
			// Start FlowExecutor
			for (FlowExecutor flowExecutor : flowsSchema.getFlows()) {
				// Start le Flow Executor
				if (flowExecutor.getThreadWorker() != null && flowExecutor.getThreadWorker().isRunning) {
					// Starting happens in a second pass, so every flow has been created, replayed
					// and initialized before any manager starts.
					flowExecutor.getFlowExecutorManager().start();
				}

			} // end for flowsSchema.getFlows()
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			// An I/O or parse failure on the config file ends the process with status -1 instead
			// of returning to the caller.
			System.exit(-1);
		}
	}

	public void saveConfig() {
		// Builds its own mapper with its own subtype list, so a type registered in the constructor
		// for loading is not automatically known here.
		ObjectMapper mapper = new ObjectMapper();
		mapper.registerSubtypes(new NamedType(FlowExecutorManager.class, FlowExecutorManager.class.getName()));
		mapper.registerSubtypes(new NamedType(FileInputWorker.class, FileInputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(HTTPInputWorker.class, HTTPInputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(FileOutputWorker.class, FileOutputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(SFTPInputWorker.class, SFTPInputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(KafkaInputWorker.class, KafkaInputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(FTPInputWorker.class, FTPInputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(HDFSInputWorker.class, HDFSInputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(SMBInputWorker.class, SMBInputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(SFTPOutputWorker.class, SFTPOutputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(FTPOutputWorker.class, FTPOutputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(SMBOutputWorker.class, SMBOutputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(NullOutputWorker.class, NullOutputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(MLLPOutputWorker.class, MLLPOutputWorker.class.getName()));
		mapper.registerSubtypes(new NamedType(CommonOutputOptions.class, CommonOutputOptions.class.getName()));
		mapper.registerSubtypes(new NamedType(FlowExecutorSettings.class, FlowExecutorSettings.class.getName()));
		mapper.registerSubtypes(new NamedType(EAIMessage.EnumTypeModeMessage.class, EAIMessage.EnumTypeModeMessage.class.getName()));
		mapper.registerSubtypes(new NamedType(CriteriaSearch.class, CriteriaSearch.class.getName()));
		mapper.registerSubtypes(new NamedType(Processors.class, Processors.class.getName()));
		// Uses the same detection settings as load, so the file is written under the same property
		// rules it is read with.
		mapper.disable(MapperFeature.AUTO_DETECT_CREATORS, MapperFeature.AUTO_DETECT_GETTERS,
				MapperFeature.AUTO_DETECT_IS_GETTERS);
		// Pretty-printed output that overwrites the config file load reads.
		ObjectWriter writer = mapper.writer(new DefaultPrettyPrinter());
		try {
			writer.writeValue(new File(YxeaiApplication.curentConfiguration.getYxeaiSettings().getConfigFile()),
					flowsSchema);
			logger.debug("saveConfig(): ok");
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			// A write failure is logged and passed to AnnotatedEchoServer.broadcastMessage with
			// the AppException function value rather than thrown, so callers get no error back.
			AnnotatedEchoServer.broadcastMessage("", EnumFunctionOfWebsocket.AppException.getValueOfEnum(), e.getLocalizedMessage());
		}
	}

	public void repriseFile(ArrayList<Long> longIds) {
		// A null or empty result from the database is logged as an error and nothing is processed.
		List<EAIMessage> lstMessage = DBManager.getInstance().getHistoriqueMessage(longIds); // reprise de l'erreur
		if (lstMessage != null && lstMessage.size() >= 1) {
			MessagesUtils messagesUtils = new MessagesUtils();
			// Traiter dans le prochain processor
			for (EAIMessage message : lstMessage) {
				// A message whose node is not registered in MapWorker is skipped with only a debug
				// log.
				ICommonElement element = MapWorker.getElement(message.getNoeudTraitement());
				if (element != null) { // reprise dans le processor
					logger.debug("repriseFile(): traitement message " + message.getId());
					try {
						// A null temp file name skips the message; otherwise the message is
						// switched to Stream mode and pointed at the stored file.
						String strFile = messagesUtils.getFileTmpFromEAIMessage(message);
						if (strFile != null) {
							message.setTypeModeMessage(EAIMessage.EnumTypeModeMessage.Stream);
							// Store path and file name are joined by plain concatenation, so
							// pathFileStore must end with a separator; a store of /data/store/ and
							// a name of flow1/a.tmp give /data/store/flow1/a.tmp.
							String tmpProcessorDir = YxeaiApplication.curentConfiguration.getYxeaiSettings().getPathFileStore()
									+ strFile;
							FileObject fileSource = messagesUtils.getFilesource(tmpProcessorDir);
							message.setFilesource(fileSource);
							message.setFilenameTemps(strFile);
							message.setReprise(false);
							element.restoreFileFromTmp(message);
						}
					} catch (EAIIOException e) {
						// A failure on one message is logged and the loop goes on with the next.
						logger.error(e.getLocalizedMessage(), e);
					}
				} else {
					logger.debug("repriseFile(): element non trouvé pour message id: " + message.getId() + " noeud: "
							+ message.getNoeudTraitement());
				}
			}
		} else {
			logger.error("doReprocessMessage(): liste de message vide");
		}
	}
	
	public List<TypeErrorDescription> getListErrors() {
		// The list is passed through each flow executor, which receives the list built so far and
		// returns the one to carry on; with no flows the result is empty.
		List<TypeErrorDescription> listError=new ArrayList<TypeErrorDescription> ();
		for (FlowExecutor flowExecutor : flowsSchema.getFlows()) {
			listError = flowExecutor.getListErrors(listError);
		} // end for flowsSchema.getFlows()
		return listError;
	}

	public void stop() {
		for (FlowExecutor flowExecutor : flowsSchema.getFlows()) {
			try {
				// The manager is looked up in the static FlowExecutorManager map by thread worker
				// id, not through the flow executor; flows without a thread worker or without a
				// registered manager are skipped.
				FlowExecutorManager flowExecutorManager = flowExecutor.getThreadWorker() == null ? null
						: FlowExecutorManager.mapIdThreadFlowExecutorManager.get(flowExecutor.getThreadWorker().id);
				if (flowExecutorManager != null)
					flowExecutorManager.stop();
			} catch (InterruptedException e) {
				// An interruption while stopping one flow is logged and the loop still goes on to
				// stop the rest.
				logger.error(e.getMessage(), e);
			}
		} // end for flowsSchema.getFlows()
	}

}
