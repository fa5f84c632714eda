/*
 * Dropwizard bundle that registers the endpoint classes passed to its constructor with Jetty's
 * JSR-356 server container on the application context.
 */
package com.yx.eai.server.sockets;

import io.dropwizard.Configuration;
import io.dropwizard.ConfiguredBundle;
import io.dropwizard.setup.Environment;

import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

/**
 * Serves the given javax.websocket endpoints on the application port, through Jetty's JSR-356
 * container.
 */
public class YXWebsocketBundle implements ConfiguredBundle<Configuration> {
	private final Class<?>[] endpoints;

	public YXWebsocketBundle(Class<?>... endpoints) {
		this.endpoints = endpoints;
	}

	@Override
	public void run(Configuration configuration, Environment environment) {
		// The callback adds the classes in array order; when none are given, it adds nothing.
		WebSocketServerContainerInitializer.configure(environment.getApplicationContext(), (servletContext, container) -> {
			for (Class<?> endpoint : endpoints) {
				container.addEndpoint(endpoint);
			}
		});
	}
}
