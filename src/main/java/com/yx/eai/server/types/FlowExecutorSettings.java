/*
 * Holds the flow executor settings that Jackson reads and writes, with defaults: stream mode,
 * small-block limit 8, temporary input not kept, and thread frequency 60000. Its own
 * modeFlowExecutor field hides the interface constant of the same name.
 */
package com.yx.eai.server.types;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FlowExecutorSettings implements ICommonElementSettings {
	@JsonProperty
	public EnumModeFlowExecutor modeFlowExecutor = EnumModeFlowExecutor.STREAM;
	@JsonProperty
	public Integer sizeMaxModeSmallBlockKO = 8;
	@JsonProperty
	public Boolean keepTmpInputFile = false;
	@JsonProperty
	public Integer threadFrequenceInSeconde = 60000;
}
