package com.yx.eai.server.threads;

public enum EnumTypeEvent {
	
	/**Stop le worker*/
	ASK_TO_STOP,
	/**Start le worker*/
	ASK_TO_START, 
	/**Lorsqu'un noeud passe en mode completair, informe sortir connectés de passer en incoming*/
	OUTPUT_CHANGE_MODE_COMPONENT;

}
