/*
 * Wraps one SMB directory entry for the input pipeline, taking its name from the entry and keeping
 * the size supplied by the lister.
 */
package com.yx.eai.server.ioworker.in;

import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;

public class SambaObjectToProcess extends StandardObjectToProcess<FileIdBothDirectoryInformation>
{
	long size;
	String path;
	FileIdBothDirectoryInformation object;
	@Override
	public String getNameOfObject() {
		// Needs setReferenceObject to have run first, because the name comes from the stored
		// entry.
		return object.getFileName();
	}

	@Override
	public FileIdBothDirectoryInformation getReferenceObject() {
		return object;
	}

	@Override
	public void setReferenceObject(FileIdBothDirectoryInformation value) {
		this.object = value;
	}

	@Override
	public long getSize() {
		
		return size;
	}

	@Override
	public void setSize(long size) {
		this.size = size;
	}
	
	

}
