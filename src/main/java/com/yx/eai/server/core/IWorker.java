/*
 * Input-side flow node, serialized with its class name in an @class property like
 * IOutputProcessor; beyond the common node contract it exposes processing and stop calls, a
 * refresh time, error handling settings and child lookup by id.
 */
package com.yx.eai.server.core;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.yx.eai.server.ioworker.ErrorManagement;
import com.yx.eai.server.types.TypeErrorDescription;

import java.util.List;

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.CLASS, property = "@class")
public interface IWorker extends ICommonElement {
	public void doProcessor();
	public void stopProcessor();
	public int getRefreshTime();
	public String getNameTypeProcessor();
	public ErrorManagement getErrorManagement();
	public Object getById(String idChild);
	public List<TypeErrorDescription> getListErrors(List<TypeErrorDescription> listError);
	
}
