/*
 * Flat form of a stored message, with the date held as text plus an error message, a digest and a
 * filetempExist flag. The single constructor decodes the status and phase codes through the enum
 * lookups. typeModeMessage, typeMessage and filetempExist keep their defaults until setters fill
 * them.
 */
package com.yx.eai.server.types;

public class EAIMessageDTO {
	
	/**
	 * Status 0 and phase 3, for example, become OK and SENDED; a code missing from the enum tables
	 * gives null rather than an exception.
	 */
	public EAIMessageDTO(long id, long idCorrelation, String noeudTraitement
			, String noeudSource, String filenameOriginal
			, String filenameTemp, int status
			, int phase, String datemvt , String errorMessage, String digest) {
		this.id = id;
		this.idCorrelation = idCorrelation;
		this.noeudTraitement = noeudTraitement;
		this.noeudsource = noeudSource;
		this.originalFilename = filenameOriginal;
		this.filenameTemp  = filenameTemp;
		this.statusEAIMessage = EnumStatusEAIMessage.valueOf(status);
		this.phaseEAIMessage = EnumPhaseEAIMessage.valueOf(phase);
		this.datemvt = datemvt;	
		this.errorMessage = errorMessage;
		this.digest = digest;
	}

	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}


	/**
	 * Typed by this class's own nested enum, which is a different type from
	 * EAIMessage.EnumTypeModeMessage even though the constants match, so converting between them
	 * has to go by name.
	 */
	public EnumTypeModeMessage typeModeMessage;
	public enum EnumTypeModeMessage {
		Stream, Block
	}
	
	// ID EAIMessage en base
	private long id;
	// identifiant de correlation
	private long idCorrelation;
	
	String noeudTraitement;
	String noeudsource;
	/**
	 * Text here, unlike the Date kept in EAIMessage; it holds whatever string the caller passes
	 * in.
	 */
	String datemvt;
	TypeMessage typeMessage;
	String originalFilename;
	String filenameTemp; 
	String errorMessage;
	String digest;
	
	
	public boolean isFiletempExist() {
		return filetempExist;
	}

	public void setFiletempExist(boolean filetempExist) {
		this.filetempExist = filetempExist;
	}


	/**
	 * Not a constructor argument, so it stays false until setFiletempExist is called.
	 */
	boolean filetempExist; 

	public EnumPhaseEAIMessage getPhaseEAIMessage() {
		return phaseEAIMessage;
	}

	public void setPhaseEAIMessage(EnumPhaseEAIMessage phaseEAIMessage) {
		this.phaseEAIMessage = phaseEAIMessage;
	}

	public EnumStatusEAIMessage getStatusEAIMessage() {
		return statusEAIMessage;
	}

	public void setStatusEAIMessage(EnumStatusEAIMessage statusEAIMessage) {
		this.statusEAIMessage = statusEAIMessage;
	}

	EnumPhaseEAIMessage phaseEAIMessage; 
	EnumStatusEAIMessage statusEAIMessage;
	

	public String getFilenameTemp() {
		return filenameTemp;
	}

	public void setFilenameTemp(String filenameTemp) {
		this.filenameTemp = filenameTemp;
	}
	
	public String getNoeudTraitement() {
		return noeudTraitement;
	}

	public void setNoeudTraitement(String noeudTraitement) {
		this.noeudTraitement = noeudTraitement;
	}


	public long getIdCorrelation() {
		return idCorrelation;
	}

	public void setIdCorrelation(long id) {
		this.idCorrelation = id;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getDatemvt() {
		return datemvt;
	}

	public void setDatemvt(String datemvt) {
		this.datemvt = datemvt;
	}

	public TypeMessage getTypeMessage() {
		return typeMessage;
	}

	public void setTypeMessage(TypeMessage typeMessage) {
		this.typeMessage = typeMessage;
	}

	public String getOriginalFilename() {
		return originalFilename;
	}

	public void setOriginalFilename(String originalFilename) {
		this.originalFilename = originalFilename;
	}

	
	public String getNoeudsource() {
		return noeudsource;
	}

	public void setNoeudsource(String noeudsource) {
		this.noeudsource = noeudsource;
	}

	public EnumTypeModeMessage getTypeModeMessage() {
		return typeModeMessage;
	}

	public void setTypeModeMessage(EnumTypeModeMessage typeModeMessage) {
		this.typeModeMessage = typeModeMessage;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	
}
