/*
 * Mutable holder that pairs a temp file name with a history id, both kept as strings.
 */
package com.yx.eai.server.core.types;

public class FileListToProcess {
	String filenameTemp;
	String idHistorique;
	
	public String getFilenameTemp() {
		return filenameTemp;
	}
	public void setFilenameTemp(String filenameTemp) {
		this.filenameTemp = filenameTemp;
	}
	public String getIdHistorique() {
		return idHistorique;
	}
	public void setIdHistorique(String idHistorique) {
		this.idHistorique = idHistorique;
	}
	
	
}
