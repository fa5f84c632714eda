/*
 * Ties flow loading to the Dropwizard lifecycle: start loads the flows through the static
 * FlowsManager, and stop stops it.
 */
package com.yx.eai.server;

import io.dropwizard.lifecycle.Managed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagedObject implements Managed {
	Logger logger = LoggerFactory.getLogger(ManagedObject.class);


	@Override
	public void start() throws Exception {
		
		try {
			YxeaiApplication.flowsManager.load();

		} catch (Exception e) {
			logger.error("Erreur fatale, abandon", e);
			
			try {
				YxeaiApplication.flowsManager.stop();
				// une erreur à l'arrêt est ignorée, on sort de toute façon
			}catch(Exception e1) {}
			
			// A failed load stops whatever was started, ignores any error from that, and exits
			// with status -2.
			System.exit(-2);
		}
	
	}

	@Override
	public void stop() throws Exception {
		YxeaiApplication.flowsManager.stop();
	}
}
