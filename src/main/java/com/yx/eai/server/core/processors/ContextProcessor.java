/*
 * Mutable value scripts can set through the context parameter; JavaProcessor logs it afterwards.
 */
package com.yx.eai.server.core.processors;

public class ContextProcessor {
	public String value;
}
