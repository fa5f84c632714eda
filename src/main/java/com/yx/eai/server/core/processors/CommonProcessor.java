/*
 * Base for message processors configured from JSON. It holds the id, the parent id, the script
 * content and a display name. init records the parent and registers the processor in MapWorker
 * under its id. doSaveConfig takes content and name from a JSON object, then persists the whole
 * configuration through flowsManager. The other interface methods here return null or do nothing;
 * JavaProcessor supplies the error list and doTestProcessor, which is the method Processors runs.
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
import com.yx.eai.server.types.TypeErrorDescription;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property="@class")
public abstract class CommonProcessor implements IProcessor {

	Logger logger = LoggerFactory.getLogger(CommonProcessor.class);

	@JsonProperty
	public String id;
	public String idFather;

	@JsonProperty
	public String content;
	@JsonProperty
	public String name;


	@Override
	public void init(String idFather) {

		this.idFather = idFather;

		// id is the registration key, so it must be set, by JSON or setId, before init is called.
		MapWorker.addElement(this.id, this);

		logger.debug("traitement id: " + this.id + " content:" + this.content);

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

	@Override
	public ICommonElement addNew(String idFather, String json) {
		return null;
	}

	@Override
	public void removeChildElement(String id) {
	}


	@Override
	public void setId(String id) {
		this.id = id;

	}
	@Override
	public void doSaveConfig(String messageJSON) {
		try {
			@SuppressWarnings("unchecked")
			Map<String, String> map = YxeaiApplication.flowsManager.mapper.readValue(messageJSON, Map.class);
			// Map.get returns null for an absent key, so a JSON object without content or name
			// clears that field.
			this.content = map.get("content");
			this.name = map.get("name");

			// Saving happens only after both fields are updated; on a parse error neither field
			// changes and nothing is saved.
			YxeaiApplication.flowsManager.saveConfig();
		} catch (JsonProcessingException e) {
			logger.error(e.getLocalizedMessage(), e);
		}
	}
	@Override
	public String doTestConfig(String messageJSON) {
		return null;
	}
	@Override
	public void restoreFileFromTmp(EAIMessage historiquefile) {
	}


	@Override
	public EnumModeComponent getModeComponent() {
		return null;
	}
	@Override
	public IReturnProcessor doProcessStream(IParamProcessor message) {
		return null;
	}
	@Override
	public List<TypeErrorDescription> getListErrors(List<TypeErrorDescription> listError) {
		return null;
	}
	@Override
	public String getName() {
		return this.name;
	}

}
