package com.yx.eai.server.types;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The current error of an element, as ListCurrentError sends it.
 */
public class TypeErrorDescription {
	@JsonProperty
	String id;
	@JsonProperty
	String message;

	public TypeErrorDescription(String id, String message) {
		this.id = id;
		this.message = message;
	}
}
