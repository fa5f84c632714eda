/*
 * Contract for workers that copy data from another object of type E through copyData.
 */
package com.yx.eai.server.types;

import com.fasterxml.jackson.annotation.JsonProperty;

public interface CommonDataWorker<E> {
	@JsonProperty
	String id = "";
	
	@JsonProperty
	String nameTypeProcessor = "";

	public abstract void copyData(E flowWorker);


	
}
