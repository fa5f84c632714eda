/*
 * Jackson bean for one WebSocket message with four string fields, each with a getter and a setter.
 * Keys other than these four are ignored rather than rejected, and a missing key leaves its field
 * null.
 */
package com.yx.eai.server.sockets;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One WebSocket message: {"function": F, "id": ID, "value": V, "numeroCorrelation": N}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageSocketData {
	private String function;
	private String value;
	private String id;
	private String numeroCorrelation;

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumeroCorrelation() {
		return numeroCorrelation;
	}

	public void setNumeroCorrelation(String numeroCorrelation) {
		this.numeroCorrelation = numeroCorrelation;
	}
}
