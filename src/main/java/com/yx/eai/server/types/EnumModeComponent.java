package com.yx.eai.server.types;

import java.util.HashMap;

public enum EnumModeComponent {

	OK(0), PAUSE(1), DISABLE(2), STARTING(97), POSING(98), DISABLING(99);
	private int value;

	private static HashMap<Object, Object> map = new HashMap<>();

	private  EnumModeComponent(int value) {
		this.value = value;
	}

	static {
		for (EnumModeComponent phase : EnumModeComponent.values()) {
			map.put(phase.value, phase);
		}
	}

	public static EnumModeComponent valueOf(int phase) {
		return (EnumModeComponent) map.get(phase);
	}

	public int getValue() {
		return value;
	}
}
