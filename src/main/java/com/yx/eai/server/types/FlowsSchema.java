/*
 * The root of the flow tree, holding the list of FlowExecutor flows. init registers the schema in
 * MapWorker under its id, which is empty unless set, and then initialises each flow with that id
 * as parent. Its parent id is always the empty string, and addNew, doTestConfig and
 * getModeComponent return null. doSaveConfig does nothing, and restoreFileFromTmp only logs a
 * warning. Apart from setFlows, the only change to the children is removeChildElement, which
 * deletes a flow by id; addFlowExecutor is visible only inside the package.
 */
package com.yx.eai.server.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.yx.eai.server.core.ICommonElement;
import com.yx.eai.server.core.MapWorker;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.CLASS, property = "@class")
public class FlowsSchema implements ICommonElement {
	Logger logger = LoggerFactory.getLogger(FlowsSchema.class);
	@JsonProperty
	List<FlowExecutor> flows = new ArrayList<>();
	@JsonProperty
	static int version = 1;
	@JsonProperty
	private String id = "";

	public FlowsSchema() {
	}

	public List<FlowExecutor> getFlows() {
		return flows;
	}

	public void setFlows(List<FlowExecutor> flows) {
		this.flows = flows;
	}

	public static int getVersion() {
		return version;
	}

	public static void setVersion(int version) {
		FlowsSchema.version = version;
	}

	public void init(String idFather) {
		MapWorker.getMap().put(id, this);
		flows.forEach(flow -> flow.init(getId()));
	}

	public String getId() {
		return id;
	}

	public String getIdFather() {
		return "";
	}

	public void setIdFather(String idFather) {

	}

	public ICommonElement addNew(String idFather, String json) {
		return null;
	}

	public void removeChildElement(String id) {
		// Compares the ids ignoring case and removes only the first match; an unknown id leaves
		// the list unchanged.
		for (int i = 0; i <flows.size(); i++) {
			if (flows.get(i).getId().compareToIgnoreCase(id) == 0) {
				flows.remove(i);
				break;
			}
		}

	}

	public void setId(String id) {
		this.id = id;
	}

	void addFlowExecutor(FlowExecutor flowExecutor) {
		flows.add(flowExecutor);
	}

	@Override
	public void doSaveConfig(String messageJSON) {

	}

	@Override
	public String doTestConfig(String messageJSON) {
		return null;
	}

	@Override
	public void restoreFileFromTmp(EAIMessage historiquefile) {
		logger.warn(this.getClass().getName()+" restoreFileFromTmp() non implémenté");

	}

	@Override
	public EnumModeComponent getModeComponent() {
		return null;
	}
}
