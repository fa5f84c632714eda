/*
 * Contract for one step in a Processors chain: doTestProcessor takes a message and returns the
 * message and status the chain continues with. The @class type property lets Jackson rebuild
 * concrete processors inside a saved list.
 */
package com.yx.eai.server.core.processors;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.yx.eai.server.core.ICommonElement;
import com.yx.eai.server.types.EAIMessage;
import com.yx.eai.server.types.TypeErrorDescription;

import java.util.List;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property="@class")
public interface IProcessor extends ICommonElement {
	String getName();
	IReturnProcessor   doProcessStream(IParamProcessor message);
	IReturnProcessor doTestProcessor(EAIMessage parmessage);
	List<TypeErrorDescription>  getListErrors(List<TypeErrorDescription> listError);
	@Override
	void setId(String id);


}
