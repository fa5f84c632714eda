/*
 * Identity and parent-identity accessors required of input worker configurations.
 */
package com.yx.eai.server.ioworker.in;

import com.yx.eai.server.ioworker.IStandardData;

public interface StandardInputData extends IStandardData
{
	String getId();
	void setId(String id);
	String getIdFather();
	void setIdFather(String idFather);
}
