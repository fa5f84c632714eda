/*
 * Message statuses with the codes 0, 1, 98 and 99, resolved through a map built when the class
 * loads; valueOf(2) therefore returns null.
 */
package com.yx.eai.server.types;

import java.util.HashMap;

public enum EnumStatusEAIMessage {
	OK(0), PENDING(1), FILTRED(98), ERROR(99);
	
	private int value;

	private static HashMap<Integer, EnumStatusEAIMessage> map = new HashMap<>();

	private  EnumStatusEAIMessage(int value) {
		this.value = value;
	}

	static {
		for (EnumStatusEAIMessage status : EnumStatusEAIMessage.values()) {
			map.put(status.value, status);
		}
	}

	public static EnumStatusEAIMessage valueOf(int status) {
		return map.get(status);
	}

	public int getValue() {
		return value;
	}
}
