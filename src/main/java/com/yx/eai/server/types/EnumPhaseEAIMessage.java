/*
 * Message phases with fixed int codes 0 to 4. The static block fills the lookup map once every
 * constant exists, and valueOf(int) returns null for any other code.
 */
package com.yx.eai.server.types;

import java.util.HashMap;
import java.util.Map;

public enum EnumPhaseEAIMessage  { 
	INPROCESS(0), CURRENTPROCESSING(1), ENDPROCESSING(2), SENDED(3), FILTRED(4);
	
	private int value;

    private static Map<Integer, EnumPhaseEAIMessage> map = new HashMap<>();
    
    private EnumPhaseEAIMessage(int value) {
        this.value = value;
    }

    static {
        for (EnumPhaseEAIMessage phase : EnumPhaseEAIMessage.values()) {
            map.put(phase.value, phase);
        }
    }

    public static EnumPhaseEAIMessage valueOf(int phase) {
        return map.get(phase);
    }

    public int getValue() {
        return value;
    }
}
