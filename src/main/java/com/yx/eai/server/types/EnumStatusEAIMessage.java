package com.yx.eai.server.types;

import java.util.HashMap;

public enum EnumStatusEAIMessage {
	OK(0), PENDING(1), FILTRED(98), ERROR(99);
	
	private int value;

	private static HashMap<Object, Object> map = new HashMap<>();

	private  EnumStatusEAIMessage(int value) {
		this.value = value;
	}

	static {
		for (EnumStatusEAIMessage phase : EnumStatusEAIMessage.values()) {
			map.put(phase.value, phase);
		}
	}

	public static EnumStatusEAIMessage valueOf(int phase) {
		return (EnumStatusEAIMessage) map.get(phase);
	}

	public int getValue() {
		return value;
	}
}
