/*
 * Output-side flow node whose JSON carries the implementing class name in an @class property,
 * resolved through subtypes registered on the mapper. doProcessMessage may fail with
 * EAIIOException or EAIStopOperation, and getListErrors receives a list and returns one so errors
 * can accumulate across nodes.
 */
package com.yx.eai.server.core;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.yx.eai.server.ioworker.EAIIOException;
import com.yx.eai.server.threads.EAIStopOperation;
import com.yx.eai.server.types.EAIMessage;
import com.yx.eai.server.types.TypeErrorDescription;

import java.util.List;

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.CLASS, property = "@class")
public interface IOutputProcessor extends ICommonElement{	
	public EAIMessage doProcessMessage(EAIMessage message) throws EAIIOException, EAIStopOperation;
	public void saveTmpData(EAIMessage message, long idMessage);
	public Object getById(String idChild);
	public List<TypeErrorDescription> getListErrors(List<TypeErrorDescription> listError);
}
