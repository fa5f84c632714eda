/*
 * Contract shared by the nodes of the flow tree: identity and parent link, child creation and
 * removal, applying or testing a JSON config, and restoring a message from its temporary file;
 * getModeComponent stays out of JSON.
 */
package com.yx.eai.server.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.yx.eai.server.types.EAIMessage;
import com.yx.eai.server.types.EnumModeComponent;

public interface ICommonElement {
	
	public void init(String id);
	public String getId();
	public void setId(String id);
	public String getIdFather();
	public void setIdFather(String idFather);
	public ICommonElement addNew(String iTypeElement,String idTypeElement);
	public void removeChildElement(String idOperation);
	public void doSaveConfig(String strJSon);
	public String doTestConfig(String strJSon);
	public void restoreFileFromTmp(EAIMessage message);
	@JsonIgnore
	public EnumModeComponent getModeComponent(); 
	
}
