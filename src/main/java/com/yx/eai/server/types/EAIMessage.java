/*
 * Holds one message and its payload, either as in-memory bytes (Block mode) or as a VFS FileObject
 * to read from (Stream mode), together with its database ids, node names, file names, phase and
 * status. The two payload constructors pick the mode from the kind of payload they receive. The
 * int-code constructor rebuilds a message from stored phase and status codes, and doClone goes
 * through the full constructor. getMapMessage returns the instance's own map, so callers change it
 * in place.
 */
package com.yx.eai.server.types;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.vfs2.FileObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EAIMessage {
	Logger logger = LoggerFactory.getLogger(EAIMessage.class);
	

	/**
	 * Left null by the no-arg and int-code constructors; only the full constructor and the two
	 * payload constructors set it.
	 */
	public EnumTypeModeMessage typeModeMessage;
	FileObject filesource;
	byte[] data;

	/**
	 * Assigns each argument to its field as given, without copying data, filesource or datemvt;
	 * doClone relies on this argument order.
	 */
	public EAIMessage(EnumTypeModeMessage typeModeMessage, FileObject filesource, byte[] data, long id,
			long idCorrelation, long idHistorique, String noeudTraitement, String noeudsource, Date datemvt,
			TypeMessage typeMessage, String originalFilename, String filenameTemps, EnumPhaseEAIMessage phaseEAIMessage,
			EnumStatusEAIMessage statusEAIMessage, boolean isReprise) {
		super();
		this.typeModeMessage = typeModeMessage;
		this.filesource = filesource;
		this.data = data;
		this.id = id;
		this.idCorrelation = idCorrelation;
		this.idHistorique = idHistorique;
		this.noeudTraitement = noeudTraitement;
		this.noeudsource = noeudsource;
		this.datemvt = datemvt;
		this.typeMessage = typeMessage;
		this.originalFilename = originalFilename;
		this.filenameTemps = filenameTemps;
		this.phaseEAIMessage = phaseEAIMessage;
		this.statusEAIMessage = statusEAIMessage;
		this.isReprise = isReprise;
	}

	
	/**
	 * Block mode: the payload is in data and filesource stays null.
	 */
	public EAIMessage(String noeudSource, byte[] data, TypeMessage typeMessage) {
		this.noeudsource = noeudSource;
		this.data = data;
		this.typeMessage = typeMessage;
		this.typeModeMessage = EnumTypeModeMessage.Block;
	}

	/**
	 * Stream mode: content comes from filesource and data stays null.
	 */
	public EAIMessage(String noeudSource, FileObject filesource, TypeMessage typeMessage) {
		this.noeudsource = noeudSource;
		this.typeMessage = typeMessage;
		this.typeModeMessage = EnumTypeModeMessage.Stream;
		this.filesource = filesource;
	}

	public EAIMessage() {
	}


	/**
	 * Rebuilds a message from stored values, turning the int codes through the enums' lookup
	 * tables: status 99 and phase 2 give ERROR and ENDPROCESSING, and an unknown code leaves the
	 * field null. The payload fields and typeModeMessage stay unset.
	 */
	public EAIMessage(long id, long idCorrelation, String noeudTraitement
								, String noeudSource, String filenameOriginal
								, String filenameTemps, int status
								, int phase, Date datemvt ) {
		this.id = id;
		this.idCorrelation = idCorrelation;
		this.noeudTraitement = noeudTraitement;
		this.noeudsource = noeudSource;
		this.originalFilename = filenameOriginal;
		this.filenameTemps=filenameTemps;
		this.statusEAIMessage = EnumStatusEAIMessage.valueOf(status);
		this.phaseEAIMessage = EnumPhaseEAIMessage.valueOf(phase);
		this.datemvt = datemvt;	
	}

	/**
	 * Not a constructor argument, so doClone leaves the copy at this initial value.
	 */
	String digest = "";
	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public enum EnumTypeModeMessage {
		Stream, Block
	}

	// ID EAIMessage en base
	private long id;
	// identifiant de correlation
	private long idCorrelation;
	// ID historique de traitement
	private long idHistorique;
	String noeudTraitement;
	String noeudsource;
	Date datemvt;
	TypeMessage typeMessage;
	String originalFilename;
	String filenameTemps; 
	EnumPhaseEAIMessage phaseEAIMessage; 
	EnumStatusEAIMessage statusEAIMessage;
	

	/**
	 * Created once per instance and never replaced; doClone does not carry its entries over.
	 */
	private Map<String, Object> mapMessage = new HashMap<String, Object>();
	
	boolean isReprise = false;
	
	public boolean isReprise() {
		return isReprise;
	}

	public Map<String, Object> getMapMessage(){
		return mapMessage;
	}

	public void setReprise(boolean isReprise) {
		this.isReprise = isReprise;
	}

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

	public String getFilenameTemps() {
		return filenameTemps;
	}

	public void setFilenameTemps(String filenameTemps) {
		this.filenameTemps = filenameTemps;
	}
	
	public String getNoeudTraitement() {
		return noeudTraitement;
	}

	public void setNoeudTraitement(String noeudTraitement) {
		this.noeudTraitement = noeudTraitement;
	}


	public FileObject getFilesource() {
		return filesource;
	}

	public void setFilesource(FileObject filesource) {
		this.filesource = filesource;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public long getIdCorrelation() {
		return idCorrelation;
	}

	public void setIdCorrelation(long id) {
		this.idCorrelation = id;
	}

	public Date getDatemvt() {
		return datemvt;
	}

	public void setDatemvt(Date datemvt) {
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

	
	
	/**
	 * Prints every byte of data through Arrays.toString, so the text grows with the payload;
	 * digest and mapMessage are left out.
	 */
	@Override
	public String toString() {
		return "EAIMessage [typeModeMessage=" + typeModeMessage + ", filesource=" + filesource + ", data="
				+ Arrays.toString(data) + ", id=" + id + ", idCorrelation=" + idCorrelation + ", idHistorique="
				+ idHistorique + ", noeudTraitement=" + noeudTraitement + ", noeudsource=" + noeudsource + ", datemvt="
				+ datemvt + ", typeMessage=" + typeMessage + ", originalFilename=" + originalFilename
				+ ", filenameTemps=" + filenameTemps + ", phaseEAIMessage=" + phaseEAIMessage + ", statusEAIMessage="
				+ statusEAIMessage + ", isReprise=" + isReprise + "]";
	}


	/**
	 * Shallow copy through the full constructor: the clone shares the same data array, FileObject
	 * and Date objects, so changing their contents shows in both messages, while reassigning a
	 * field on one does not affect the other.
	 */
	public EAIMessage  doClone() {
		return new EAIMessage(
				this.typeModeMessage,  
				this.filesource,  
				this.data,  
				this.id,  
				this.idCorrelation, 
				this.idHistorique,  
				this.noeudTraitement,  
				this.noeudsource, 
				this.datemvt,  
				this.typeMessage,  
				this.originalFilename,  
				this.filenameTemps,  
				this.phaseEAIMessage,  
				this.statusEAIMessage, 
				this.isReprise  );
	}


	public long getIdHistorique() {
		return idHistorique;
	}


	public void setIdHistorique(long idHistorique) {
		this.idHistorique = idHistorique;
	}
	
}
