/*
 * Mutable value object for one history record. It carries ids, node names, file names, status,
 * phase and a date, with a getter and setter per field and a readable toString.
 */
package com.yx.eai.server.core.types;

import java.util.Date;

public class Historiquefile {

	

	/**
	 * The fields are package-private, so classes in the same package can read and write them
	 * without the accessors.
	 */
	long id;
	long idcorrelation;
	String noeudTraitement;
	String noeudSource;
	String filenameOriginal;
	String filenameTemps;
	/**
	 * Status and phase are held as long here, while the mappers in this package read those columns
	 * with getInt.
	 */
	long status;
	long phase;
	/**
	 * This is a mutable java.util.Date, and both the constructor and setDate store the reference
	 * they are given.
	 */
	Date date;
	
	
	/**
	 * Prints every field in declaration order, for example "Historiquefile {id=1, idcorrelation=0,
	 * ...}".
	 */
	@Override
	public String toString() {
		return "Historiquefile {id=" + id + ", idcorrelation=" + idcorrelation + ", noeudTraitement=" + noeudTraitement
				+ ", noeudSource=" + noeudSource + ", filenameOriginal=" + filenameOriginal + ", filenameTemps="
				+ filenameTemps + ", status=" + status + ", phase=" + phase + ", date=" + date + "}";
	}
	/**
	 * The parameters are positional and follow the field order; several share the types long and
	 * String, so swapped arguments still compile.
	 */
	public Historiquefile(long id, long idcorrelation, String noeudTraitement, String noeudSource,
			String filenameOriginal, String filenameTemps, long status, long phase, Date date) {
		super();
		this.id = id;
		this.idcorrelation = idcorrelation;
		this.noeudTraitement = noeudTraitement;
		this.noeudSource = noeudSource;
		this.filenameOriginal = filenameOriginal;
		this.filenameTemps = filenameTemps;
		this.status = status;
		this.phase = phase;
		this.date = date;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getIdcorrelation() {
		return idcorrelation;
	}
	public void setIdcorrelation(long idcorrelation) {
		this.idcorrelation = idcorrelation;
	}
	public String getNoeudTraitement() {
		return noeudTraitement;
	}
	public void setNoeudTraitement(String noeudTraitement) {
		this.noeudTraitement = noeudTraitement;
	}
	public String getNoeudSource() {
		return noeudSource;
	}
	public void setNoeudSource(String noeudSource) {
		this.noeudSource = noeudSource;
	}
	public String getFilenameOriginal() {
		return filenameOriginal;
	}
	public void setFilenameOriginal(String filenameOriginal) {
		this.filenameOriginal = filenameOriginal;
	}
	public String getFilenameTemps() {
		return filenameTemps;
	}
	public void setFilenameTemps(String filenameTemps) {
		this.filenameTemps = filenameTemps;
	}
	public long getStatus() {
		return status;
	}
	public void setStatus(long status) {
		this.status = status;
	}
	public long getPhase() {
		return phase;
	}
	public void setPhase(long phase) {
		this.phase = phase;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}

}
