/*
 * Maps component modes to int codes and back; valueOf(int) looks up a static table and returns
 * null for an unlisted code such as 3.
 */
package com.yx.eai.server.types;

import java.util.HashMap;

public enum EnumModeComponent {

	OK(0), PAUSE(1), DISABLE(2), STARTING(97), POSING(98), DISABLING(99);
	private int value;

	private static HashMap<Integer, EnumModeComponent> map = new HashMap<>();

	private  EnumModeComponent(int value) {
		this.value = value;
	}

	static {
		for (EnumModeComponent mode : EnumModeComponent.values()) {
			map.put(mode.value, mode);
		}
	}

	public static EnumModeComponent valueOf(int value) {
		return map.get(value);
	}

	public int getValue() {
		return value;
	}
}
