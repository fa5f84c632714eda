/*
 * Callback through which an implementer receives an event type.
 */
package com.yx.eai.server.threads;

public interface ICallbackThreadEvent {
    
    public void processEvent(EnumTypeEvent  evt);
	    
    }
