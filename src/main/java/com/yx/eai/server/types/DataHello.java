/*
 * Jackson bean with a single "name" value; the no-arg constructor allows deserialization.
 */
package com.yx.eai.server.types;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DataHello {

	public DataHello() {
	}

	@JsonProperty("name")
	public String name;
}
