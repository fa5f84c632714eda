/*
 * Abstract view of one source object: its name, its size and an underlying reference of a
 * subclass-chosen type.
 */
package com.yx.eai.server.ioworker.in;

public abstract class StandardObjectToProcess<REFERENCE_OBJECT> {
	
	public abstract String getNameOfObject();
	
	public abstract REFERENCE_OBJECT getReferenceObject();

	public abstract void setReferenceObject(REFERENCE_OBJECT referenceObject);
	
	public abstract long getSize();
	
	public abstract void setSize(long size);	

}
