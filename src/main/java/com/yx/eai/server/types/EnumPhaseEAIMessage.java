package com.yx.eai.server.types;

import java.util.HashMap;
import java.util.Map;

public enum EnumPhaseEAIMessage  { 
	INPROCESS(0), CURRENTPROCESSING(1), ENDPROCESSING(2), SENDED(3), FILTRED(4);
	
	private int value;

    private static Map map = new HashMap<>();
    
    private EnumPhaseEAIMessage(int value) {
        this.value = value;
    }

    static {
        for (EnumPhaseEAIMessage status : EnumPhaseEAIMessage.values()) {
            map.put(status.value, status);
        }
    }

    public static EnumPhaseEAIMessage valueOf(int status) {
        return (EnumPhaseEAIMessage) map.get(status);
    }

    public int getValue() {
        return value;
    }
}
