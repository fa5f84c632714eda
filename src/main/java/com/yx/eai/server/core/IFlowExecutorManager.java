/*
 * Single-operation contract that takes a message and returns the processed message.
 */
package com.yx.eai.server.core;

import com.yx.eai.server.types.EAIMessage;

public interface IFlowExecutorManager {
	
	public EAIMessage process( EAIMessage message);
		
}
