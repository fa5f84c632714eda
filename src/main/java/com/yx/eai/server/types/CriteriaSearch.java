/*
 * Carries the search filters and paging values for message queries. Jackson serializes it with an
 * "@class" property naming this class. Status and phase filters exist twice, as enum arrays and as
 * raw int code arrays, and doAffectEnumStatus and doAffectEnumPhase fill the enum arrays from the
 * int ones. Offset, limit and the ids are boxed, so they stay null when absent from the JSON.
 */
package com.yx.eai.server.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Arrays;

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.CLASS, property = "@class")
public class CriteriaSearch {

	@JsonProperty
	Integer sqlOffset; 
	
	@JsonProperty
	Integer sqlLimit; 
	
	@JsonProperty
	String noeudTraitement;

	public Integer getSqlLimit() {
		return sqlLimit;
	}

	public void setSqlLimit(Integer sqlLimit) {
		this.sqlLimit = sqlLimit;
	}

	public Integer getSqlOffset() {
		return sqlOffset;
	}

	public void setSqlOffset(Integer sqlOffset) {
		this.sqlOffset = sqlOffset;
	}

	@JsonProperty
	String noeudsource;

	@JsonProperty
	String idFlowExecutor;

	@JsonProperty
	String idComponent;

	@JsonProperty
	Integer id;

	/**
	 * A primitive, so it is false rather than null when the JSON omits it.
	 */
	@JsonProperty
	boolean doSelectCount=false;
			
	
	public String getNoeudTraitement() {
		return noeudTraitement;
	}

	public void setNoeudTraitement(String noeudTraitement) {
		this.noeudTraitement = noeudTraitement;
	}

	public String getNoeudsource() {
		return noeudsource;
	}

	public void setNoeudsource(String noeudsource) {
		this.noeudsource = noeudsource;
	}

	public String getIdFlowExecutor() {
		return idFlowExecutor;
	}

	public void setIdFlowExecutor(String idFlowExecutor) {
		this.idFlowExecutor = idFlowExecutor;
	}

	public String getIdComponent() {
		return idComponent;
	}

	public void setIdComponent(String idComponent) {
		this.idComponent = idComponent;
	}

	@JsonProperty
	EnumStatusEAIMessage[] status; 

	public EnumStatusEAIMessage[] getStatus() {
		return status;
	}

	public void setStatus(EnumStatusEAIMessage[] status) {
		this.status = status;
	}

	@JsonProperty
	EnumPhaseEAIMessage[] phases; 

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
	
	
	
	public boolean isDoSelectCount() {
		return doSelectCount;
	}

	public void setDoSelectCount(boolean doSelectCount) {
		this.doSelectCount = doSelectCount;
	}

	public EnumPhaseEAIMessage[] getPhases() {
		return phases;
	}

	public void setPhases(EnumPhaseEAIMessage[] phases) {
		this.phases = phases;
	}
	
	/**
	 * Raw integer codes matching EnumStatusEAIMessage values; they do not affect status until
	 * doAffectEnumStatus runs.
	 */
	@JsonProperty
	int[] intStatus;

	@JsonProperty
	int[] intPhases;

	
	
	public int[] getIntStatus() {
		return intStatus;
	}

	public void setIntStatus(int[] intStatus) {
		this.intStatus = intStatus;
	}

	public int[] getIntPhases() {
		return intPhases;
	}

	public void setIntPhases(int[] intPhases) {
		this.intPhases = intPhases;
	}

	
	

	@Override
	public String toString() {
		return "CriteriaSearch [sqlOffset=" + sqlOffset + ", sqlLimit=" + sqlLimit + ", noeudTraitement="
				+ noeudTraitement + ", noeudsource=" + noeudsource + ", idFlowExecutor=" + idFlowExecutor
				+ ", idComponent=" + idComponent + ", id=" + id + ", doSelectCount=" + doSelectCount + ", status="
				+ Arrays.toString(status) + ", intStatus=" + Arrays.toString(intStatus) + ", phases="
				+ Arrays.toString(phases) + ", intPhases=" + Arrays.toString(intPhases) + "]";
	}

	/**
	 * Rebuilds phases from intPhases, one constant per code in the same order, so {0, 2} gives
	 * {INPROCESS, ENDPROCESSING}. A code with no constant, such as 7, leaves a null element. A
	 * null or empty intPhases leaves phases as it was.
	 */
	public void doAffectEnumPhase() {
		if (intPhases != null && intPhases.length > 0) {
			phases = new EnumPhaseEAIMessage[intPhases.length];
			
			for (int i=0;i<intPhases.length; i++) {
				phases [i] = EnumPhaseEAIMessage.valueOf(intPhases[i]);
			}
		}
		
	}

	/**
	 * Same conversion for statuses: {1, 99} becomes {PENDING, ERROR}, an unknown code gives null,
	 * and a null or empty intStatus leaves status untouched.
	 */
	public void doAffectEnumStatus() {
		if (intStatus != null && intStatus.length > 0) {
			status = new EnumStatusEAIMessage[intStatus.length];
			
			for (int i=0;i<intStatus.length; i++) {
				status [i] = EnumStatusEAIMessage.valueOf(intStatus[i]);
			}
		}
	}

	
}
