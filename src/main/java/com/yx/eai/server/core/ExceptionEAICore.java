/*
 * Checked exception that carries only a message; its package-private constructor means only this
 * package can create it.
 */
package com.yx.eai.server.core;

public class ExceptionEAICore extends Exception {
    private static final long serialVersionUID = 1L;
	ExceptionEAICore(String message){
		super(message);
	}

}
