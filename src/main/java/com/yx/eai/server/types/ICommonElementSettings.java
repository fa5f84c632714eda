/*
 * Interface fields are implicitly public static final: stream mode and a small-block size of
 * 8*1024*1024 = 8388608.
 */
package com.yx.eai.server.types;

import com.fasterxml.jackson.annotation.JsonProperty;

public interface ICommonElementSettings  {
	@JsonProperty
	EnumModeFlowExecutor modeFlowExecutor = EnumModeFlowExecutor.STREAM;
	@JsonProperty
	Integer sizeMaxModeSmallBlock = 8*1024*1024;

}
