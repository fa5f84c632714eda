/*
 * Pairs an event type with an optional payload object, plus an event-bus subscriber id.
 */
package com.yx.eai.server.threads;

public class EAIEvt  {
	
	/**id de sibscribeur*/
	public String idEventBus;
	public EnumTypeEvent evt;
	public Object param;
	
	public EAIEvt(EnumTypeEvent evt, Object param) {
		this.evt =evt;
		this.param = param;
	}
	
	public EAIEvt(EnumTypeEvent evt) {
		this.evt =evt;
	}

}
