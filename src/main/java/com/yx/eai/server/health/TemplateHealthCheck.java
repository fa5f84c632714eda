/*
 * Reports healthy once the shared YxeaiApplication.flowsManager holds a flows schema, and puts the
 * template at the start of each message.
 */
package com.yx.eai.server.health;

import com.codahale.metrics.health.HealthCheck;
import com.yx.eai.server.YxeaiApplication;

/**
 * Healthy once the flows schema is loaded; the message is the template.
 */
public class TemplateHealthCheck extends HealthCheck {
	private final String template;

	public TemplateHealthCheck(String template) {
		this.template = template;
	}

	@Override
	protected Result check() {
		if (YxeaiApplication.flowsManager == null || YxeaiApplication.flowsManager.getFlowsSchema() == null) {
			return Result.unhealthy(template + ": flows not loaded");
		}
		// E.g. template "yxeai" with three flows gives "yxeai: 3 flow(s)".
		return Result.healthy(template + ": " + YxeaiApplication.flowsManager.getFlowsSchema().getFlows().size() + " flow(s)");
	}
}
