/*
 * Implements a Dropwizard CLI subcommand that reads a flows file into a FlowsSchema and prints one
 * line per flow, then a count. run puts a new FlowsManager into the static
 * YxeaiApplication.flowsManager and changes that manager's mapper before readValue, so
 * deserialization sees both.
 */
package com.yx.eai.server;

import com.fasterxml.jackson.databind.MapperFeature;
import com.yx.eai.server.core.FlowsManager;
import com.yx.eai.server.types.FlowExecutor;
import com.yx.eai.server.types.FlowProcessor;
import com.yx.eai.server.types.FlowsSchema;

import io.dropwizard.cli.Command;
import io.dropwizard.setup.Bootstrap;

import java.io.File;

import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;

/**
 * "flows FILE": reads a flows file as the server does and lists its flows.
 */
public class MyCommand extends Command {

	public MyCommand() {
		super("flows", "Lists the flows of a flows file");
	}

	@Override
	public void configure(Subparser subparser) {
		subparser.addArgument("file").required(true).help("flows file");
	}

	@Override
	public void run(Bootstrap<?> bootstrap, Namespace namespace) throws Exception {
		// the elements read their settings through the application's FlowsManager
		FlowsManager flowsManager = YxeaiApplication.flowsManager = new FlowsManager();
		// With creator, getter and is-getter auto-detection off, Jackson binds only through
		// fields, setters and annotations.
		flowsManager.mapper.disable(MapperFeature.AUTO_DETECT_CREATORS, MapperFeature.AUTO_DETECT_GETTERS,
				MapperFeature.AUTO_DETECT_IS_GETTERS);
		FlowsSchema schema = flowsManager.mapper.readValue(new File(namespace.getString("file")), FlowsSchema.class);
		for (FlowExecutor flow : schema.getFlows()) {
			// A running flow with one file output prints, e.g., "wild running=true
			// input=FileInputWorker output=FileOutputWorker".
			StringBuilder line = new StringBuilder(flow.getId());
			if (flow.getThreadWorker() != null) {
				line.append(" running=").append(flow.getThreadWorker().isRunning());
				if (flow.getThreadWorker().getInputWorker() != null) {
					line.append(" input=").append(flow.getThreadWorker().getInputWorker().getClass().getSimpleName());
				}
			}
			for (FlowProcessor flowProcessor : flow.getFlowsProcessor()) {
				line.append(" output=").append(flowProcessor.getOutputProcessor() == null ? "none"
						: flowProcessor.getOutputProcessor().getClass().getSimpleName());
			}
			System.out.println(line);
		}
		System.out.println(schema.getFlows().size() + " flow(s)");
	}
}
