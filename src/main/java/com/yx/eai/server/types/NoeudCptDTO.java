/*
 * A Jackson-serialised counter record of an id, a status code and a value, set only through the
 * constructor.
 */
package com.yx.eai.server.types;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NoeudCptDTO {
	@JsonProperty
	String id;
	@JsonProperty
	Integer status;
	@JsonProperty
	Integer value;

	public NoeudCptDTO(String id, Integer status, Integer value) {
		this.id = id;
		this.status = status;
		this.value = value;
	}
}
