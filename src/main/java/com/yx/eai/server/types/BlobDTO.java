/*
 * Holds a byte array and returns the same array, uncopied.
 */
package com.yx.eai.server.types;

public class BlobDTO {
	private final byte[] data;

	public BlobDTO(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
