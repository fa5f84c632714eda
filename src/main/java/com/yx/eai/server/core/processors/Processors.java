/*
 * Ordered chain of processors attached to a parent element, which must implement IProcessorsUser.
 * doSaveConfig parses a chain from JSON, gives missing ids fresh UUIDs and registers every
 * processor in MapWorker. It then hands the chain to the parent and persists the configuration.
 * init registers the chain and initialises each processor with the chain's id as father.
 * doRunProcessors passes a message through the processors in list order, each taking the previous
 * result's message, and stops at the first status other than OK.
 */
package com.yx.eai.server.core.processors;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.yx.eai.server.YxeaiApplication;
import com.yx.eai.server.core.ICommonElement;
import com.yx.eai.server.core.MapWorker;
import com.yx.eai.server.types.EAIMessage;
import com.yx.eai.server.types.EnumModeComponent;
import com.yx.eai.server.types.EnumStatusEAIMessage;
import com.yx.eai.server.types.TypeErrorDescription;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property="@class")
public class Processors implements ICommonElement {

	Logger logger = LoggerFactory.getLogger(Processors.class);

	@JsonProperty
	public String id;
	public String idFather;
	@JsonProperty
	List<IProcessor> listProcessor = new ArrayList<IProcessor>();

	@Override
	public String getId() {
		return this.id;
	}
	@Override
	public String getIdFather() {
		return this.idFather;
	}
	@Override
	public void setIdFather(String idFather) {
		this.idFather = idFather;

	}
	@Override
	public ICommonElement addNew(String idFather, String json) {
		// Each call assigns a fresh UUID and registers this object under it.
		this.id =  UUID.randomUUID().toString();
		this.idFather = idFather;

		MapWorker.getMap().put(this.id, this);

		return this;
	}
	@Override
	public void removeChildElement(String id) {
	}
	
	@Override
	public void setId(String id) {this.id = id;}

	@Override
	public String doTestConfig(String messageJSON) {
		return null;
	}
	@Override
	public void doSaveConfig(String messageJSON) {
		try {
			Processors aProcessors = YxeaiApplication.flowsManager.mapper.readValue(messageJSON, Processors.class);

			// The parent id must come from the JSON; without it nothing is registered or saved.
			if (aProcessors.idFather == null) {
				logger.error("impossible de trouver le père: " + messageJSON);
				return;
			}
			if (aProcessors.id == null) {
				aProcessors.setId(UUID.randomUUID().toString());
			}

			// Only processors without an id get a parent id here; ones that arrive with an id keep
			// their idFather unchanged.
			for (IProcessor processor : aProcessors.listProcessor) {
				if (processor.getId() == null) {
					processor.setId(UUID.randomUUID().toString());
					processor.setIdFather(aProcessors.id);
				}
				logger.debug(processor.getId());
				// Processors are registered before the parent lookup, so they stay registered even
				// if the parent is not found below.
				MapWorker.getMap().put(processor.getId(), processor);
			}

			// The parent is looked up by idFather and must implement IProcessorsUser, since it
			// receives the chain through setProcessors.
			ICommonElement father = MapWorker.getMap().get(aProcessors.idFather);
			if (father == null) {
				logger.error("impossible de trouver le père dans la map: " + aProcessors.idFather);
				return;

			}
			((IProcessorsUser) father).setProcessors(aProcessors);
			// Saving happens only after the chain has been attached to its parent.
			YxeaiApplication.flowsManager.saveConfig();
		} catch (JsonProcessingException e) {
			logger.error(e.getLocalizedMessage(), e);

		}
	}

	@Override
	public void restoreFileFromTmp(EAIMessage historiquefile) {
	}
	@Override
	public EnumModeComponent getModeComponent() {
		return null;
	}
	@Override
	public void init(String idFather) {

		this.idFather = idFather;

		MapWorker.addElement(this.id, this);

		// Each processor gets this chain's id as its father and registers itself through its own
		// init.
		for (IProcessor processor :  this.listProcessor) {
			processor.init(id);
		}

	}
	public IReturnProcessor doRunProcessors(EAIMessage message) {
		IReturnProcessor  ret = new IReturnProcessor();
		ret.message = message;
		ret.status =   EnumStatusEAIMessage.OK;

		// An empty or null list leaves the message untouched with OK, and no file is loaded.
		if (this.listProcessor == null || this.listProcessor.size() <= 0) {
			// pas de processors : ok
			return ret;
		}

		// Null data means the content sits in a temporary file; the whole file is read into memory
		// as one byte array before any processor runs.
		if (message.getData() == null) {
// force le mode fichier en mode bloc.
			try {
				logger.debug("chargement fichier temporaire en mémoire: " + message.getFilenameTemps());
				try (InputStream inputStream = message.getFilesource().getContent().getInputStream()) {
					message.setData(IOUtils.toByteArray(inputStream));
				}
				message.setTypeModeMessage(EAIMessage.EnumTypeModeMessage.Block);
			} catch (IOException e) {
				logger.error("erreur lecture fichier temporaire:" + message.getId() + " " + message.getFilenameTemps() + " " + e.getMessage(), e);
				// A read failure returns ERROR with the exception text as data, before any
				// processor runs and without a processor name or id.
				ret.message = new EAIMessage(null, String.valueOf(e.getMessage()).getBytes(), null);
				ret.status = EnumStatusEAIMessage.ERROR;
				return ret;
			}
		}

		EAIMessage currentMessage = message;

		// Example: with processors A, B and C, if A returns OK its message goes to B; if B returns
		// FILTRED, C never runs and the result carries B's name and id.
		for (IProcessor processor : this.listProcessor) {
			ret = processor.doTestProcessor(currentMessage);
			if (ret.status != EnumStatusEAIMessage.OK) {
				ret.processorName = processor.getName();
				ret.processorId = processor.getId();
				return ret;
			}
			// The next processor sees the message the previous one returned, which may be a
			// different object from the input.
			currentMessage = ret.message;
		}
		// After a full pass, the last processor's result is returned with no processor name or id
		// set.
		return ret;
	}

	public List<TypeErrorDescription> getListErrors(List<TypeErrorDescription> listError) {
		return listError;
	}


}
