/*
 * Jackson bean holding the seven string settings of an HTTP input; unknown JSON keys are ignored.
 */
package com.yx.eai.server.ioworker.in;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Settings of an HTTP input, read alone from the JSON of the WebSocket functions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommonDataHTTPWorker {
	@JsonProperty
	String id;
	@JsonProperty
	String idFather;
	@JsonProperty
	String hostname;
	@JsonProperty
	String port;
	@JsonProperty
	String path;
	@JsonProperty
	String username;
	@JsonProperty
	String password;

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Overwrites every field with the source's values, id included, so a caller wanting another id
	 * must call setId afterwards.
	 */
	public void copyData(CommonDataHTTPWorker source) {
		this.id = source.id;
		this.idFather = source.idFather;
		this.hostname = source.hostname;
		this.port = source.port;
		this.path = source.path;
		this.username = source.username;
		this.password = source.password;
	}
}
