/*
 * Outcome of one processor step: the resulting message and its status. When Processors stops
 * early, it also records the name and id of the processor that stopped it.
 */
package com.yx.eai.server.core.processors;

import com.yx.eai.server.types.EAIMessage;
import com.yx.eai.server.types.EnumStatusEAIMessage;

public class IReturnProcessor {
	public EAIMessage  message=null;
	public EnumStatusEAIMessage status=null;
	public String  processorName;
	public String  processorId;
}
