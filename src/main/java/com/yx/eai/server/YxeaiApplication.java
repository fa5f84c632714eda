/*
 * Starts the Dropwizard service: main keeps the command-line arguments in a static field and runs
 * the application, exiting with -1 on any error. initialize adds a command and the websocket
 * bundle. run publishes the configuration and a new FlowsManager through static fields, which
 * ManagedObject reads when the lifecycle starts. It then registers the shutdown task, a health
 * check and that managed object.
 */
package com.yx.eai.server;

import com.yx.eai.server.core.FlowsManager;
import com.yx.eai.server.health.TemplateHealthCheck;
import com.yx.eai.server.sockets.AnnotatedEchoServer;
import com.yx.eai.server.sockets.YXWebsocketBundle;

import io.dropwizard.Application;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YxeaiApplication extends Application<YxeaiConfiguration> {
	Logger logger = LoggerFactory.getLogger(YxeaiApplication.class);

	public static FlowsManager flowsManager;
	public static YxeaiConfiguration curentConfiguration;

	private YXWebsocketBundle websocketBundle;

	/** Paramètre saisie dans la commande de lancement */
	public static String[] param_args;

	public static void main(String[] args) {
		try {
			param_args = args;
			new YxeaiApplication().run(args);
		} catch (Exception e) {
			System.out.println("Erreur fatal, abandon du programme.");
			e.printStackTrace();
			System.exit(-1);
		}
	}

	@Override
	public String getName() {
		return "yxeai";
	}

	@Override
	public void initialize(Bootstrap<YxeaiConfiguration> bootstrap) {
		bootstrap.addCommand(new MyCommand());
		websocketBundle = new YXWebsocketBundle(AnnotatedEchoServer.class);
		bootstrap.addBundle(websocketBundle);
	}

	@Override
	public void run(YxeaiConfiguration configuration, Environment environment) {
		curentConfiguration = configuration;
		// Le chemin de stockage doit se terminer par un séparateur
		if (!configuration.getYxeaiSettings().getPathFileStore().endsWith(File.separator)) {
			// A path such as /data/store becomes /data/store/ where the separator is a slash, and
			// a path that already ends in it is left as it is.
			configuration.getYxeaiSettings()
					.setPathFileStore(configuration.getYxeaiSettings().getPathFileStore() + File.separator);
		}
		logger.info("Files for history will be stored in: " + configuration.getYxeaiSettings().getPathFileStore());
		logger.info("Database used for index is in: " + configuration.getDbConnection().getPathDB());
		logger.info("Configuration used is : " + configuration.getYxeaiSettings().getConfigFile());

		// Assigned before ManagedObject is registered, since its start calls load on this static
		// field.
		flowsManager = new FlowsManager();

		// Enregistrement pour arrêt / redémarrage normal
		environment.admin().addTask(new ShutdownTask());
		// Enregistre les healthchecks
		environment.healthChecks().register("Test", new TemplateHealthCheck("Test"));
		environment.lifecycle().manage(new ManagedObject());

		new YxeaiConfiguration().run(configuration, environment);

	}
}
