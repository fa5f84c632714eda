package com.yx.eai.server;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.yx.eai.server.core.DBConnectionFactory;
import com.yx.eai.server.core.YxeaiSettingsFactory;

import io.dropwizard.Configuration;
import io.dropwizard.setup.Environment;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Configuration of the server: the Dropwizard keys plus YxeaiSettings and DatabaseConnection.
 */
public class YxeaiConfiguration extends Configuration {

	@Valid
	@NotNull(message = " => fill the config file with YxeaiSettings")
	private YxeaiSettingsFactory yxeaiSettings;

	@Valid
	@NotNull(message = " => fill the config file with DatabaseConnection")
	private DBConnectionFactory dbConnection;

	@JsonProperty("YxeaiSettings")
	public YxeaiSettingsFactory getYxeaiSettings() {
		return yxeaiSettings;
	}

	@JsonProperty("YxeaiSettings")
	public void setYxeaiSettings(YxeaiSettingsFactory yxeaiSettings) {
		this.yxeaiSettings = yxeaiSettings;
	}

	@JsonProperty("DatabaseConnection")
	public DBConnectionFactory getDbConnection() {
		return dbConnection;
	}

	@JsonProperty("DatabaseConnection")
	public void setDbConnection(DBConnectionFactory dbConnection) {
		this.dbConnection = dbConnection;
	}

	/**
	 * Called at the end of YxeaiApplication.run, which already registers the task, the health
	 * check, the managed object and the websocket bundle: nothing is left to set up here.
	 */
	public void run(YxeaiConfiguration configuration, Environment environment) {
	}
}
