/*
 * A Jackson-serialised monitoring payload: a list of EAIMessageDTO together with an SQL offset and
 * count, exposed both as public fields and through getters and setters.
 */
package com.yx.eai.server.types;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class MonitorData {
	@JsonProperty
	public List<EAIMessageDTO> files;
	@JsonProperty
	public Integer sqlOffset;
	@JsonProperty
	public Integer sqlCount;

	public List<EAIMessageDTO> getFiles() {
		return files;
	}

	public void setFiles(List<EAIMessageDTO> files) {
		this.files = files;
	}

	public Integer getSqlOffset() {
		return sqlOffset;
	}

	public void setSqlOffset(Integer sqlOffset) {
		this.sqlOffset = sqlOffset;
	}

	public Integer getSqlCount() {
		return sqlCount;
	}

	public void setSqlCount(Integer sqlCount) {
		this.sqlCount = sqlCount;
	}

}
