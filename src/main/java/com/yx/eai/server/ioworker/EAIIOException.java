/*
 * Checked exception for I/O worker failures, built with a message and an optional cause.
 */
package com.yx.eai.server.ioworker;

public class EAIIOException extends Exception {

	private static final long serialVersionUID = -5082922949972793617L;

	public EAIIOException(String errorMessage, Throwable e) {
        super(errorMessage, e);
    }
	public EAIIOException(String errorMessage) {
        super(errorMessage);
    }
}
