/*
 * Holds the two required settings, validated as non-empty: the file store prefix joined to
 * temporary file names, and the path of the flows JSON that FlowsManager reads and writes.
 */
package com.yx.eai.server.core;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotEmpty;

public class YxeaiSettingsFactory {
	@NotEmpty(message = " => fill the config file with YxeaiSettings: pathFileStore") private String pathFileStore;
	@NotEmpty(message = " => fill the config file with YxeaiSettings: configFile") private String configFile;

	@JsonProperty
	public String getPathFileStore() {
		return pathFileStore;
	}

	@JsonProperty
	public void setPathFileStore(String pathFileStore) {
		this.pathFileStore = pathFileStore;
	}

	public String getConfigFile() {
		return configFile;
	}

	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}
}
