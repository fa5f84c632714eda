/*
 * Argument type for doProcessStream; its only member is an interface constant set to null.
 */
package com.yx.eai.server.core.processors;

import com.yx.eai.server.types.EAIMessage;

public interface IParamProcessor {
	EAIMessage eaiMessage=null;
}
