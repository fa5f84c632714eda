package com.yx.eai.server.types;

/**
 * Holds a generated id.
 */
public class CommonDataID {
	public Long id;

	public CommonDataID(Long id) {
		this.id = id;
	}
}
