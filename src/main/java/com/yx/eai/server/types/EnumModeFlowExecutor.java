/*
 * The two execution modes of a flow executor; they carry no data.
 */
package com.yx.eai.server.types;

public enum EnumModeFlowExecutor {
	STREAM, SMALLBLOCK
}
