/*
 * Holds the database connection settings, which Jackson binds through the annotated getters and
 * setters. Bean validation rejects a config where pathDB is empty.
 */
package com.yx.eai.server.core;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotEmpty;

public class DBConnectionFactory {
	
    @NotEmpty(message = " => fill the config file with DatabaseConnection:pathDB")
    private String pathDB;
    
    /**
     * Stays 1000 unless the config sets timeoutReconnectionBDD; this class gives no unit for it.
     */
    private int timeoutReconnectionBDD=1000;
    
    /**
     * Used as the base whenever the config leaves connexionBasePath unset.
     */
    private String connexionBasePath="tcp://localhost/";

    @JsonProperty
    public String getConnexionBasePath() {
		return connexionBasePath;
	}

    @JsonProperty
	public void setConnexionBasePath(String connexionPath) {
		this.connexionBasePath = connexionPath;
	}
    
    @JsonProperty
    public String getPathDB() {
		return pathDB;
	}

    @JsonProperty
	public void setPathDB(String pathDB) {
		this.pathDB = pathDB;
	}

    @JsonProperty
	public int getTimeoutReconnectionBDD() {
		return timeoutReconnectionBDD;
	}

    @JsonProperty
	public void setTimeoutReconnectionBDD(int timeoutReconnectionBDD) {
		this.timeoutReconnectionBDD = timeoutReconnectionBDD;
	}
    
    
}
