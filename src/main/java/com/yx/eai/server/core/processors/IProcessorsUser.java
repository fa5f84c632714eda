/*
 * Implemented by any element that owns a chain; Processors.doSaveConfig attaches a parsed chain
 * through setProcessors.
 */
package com.yx.eai.server.core.processors;

public interface IProcessorsUser {

	void setProcessors(Processors processors); 
	Processors getProcessors(); 
}
