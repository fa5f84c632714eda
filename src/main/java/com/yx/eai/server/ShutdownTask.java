/*
 * Admin task named "shutdown" that, five seconds after it is called, closes the database and exits
 * the JVM with status 0.
 */
package com.yx.eai.server;

import com.yx.eai.server.core.DBManager;

import io.dropwizard.servlets.tasks.Task;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ShutdownTask extends Task {

	public ShutdownTask() {
		super("shutdown");
	}

	@Override
	public void execute(Map<String, List<String>> parameters, PrintWriter output) throws Exception {
		/**
		 * on arrête après 5 secondes
		 */
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					DBManager.getInstance().close();
					System.out.print("Fermture BDD");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// The exit runs even when closing the database fails, and execute itself returns
				// at once, before the delay runs out.
				System.exit(0);
			}
		}, 5000);
	}
}
