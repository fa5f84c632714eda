/*
 * Identity and parent-link accessors shared by output worker configurations.
 */
package com.yx.eai.server.ioworker.out;

public interface StandardOutputData {
	public String getId();
	public void setId(String id);
	String getIdFather();
	void setIdFather(String idFather);
}
