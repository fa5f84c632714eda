/*
 * Starts or stops the flow executor tied to a thread worker, as the message value asks, then saves
 * the flows configuration. Values are compared ignoring case, so START and Stop both match. Any
 * other value changes nothing but still triggers the save. Ids mapped to other element types are
 * only logged, and unknown ids are ignored without a log.
 */
package com.yx.eai.server.sockets;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.yx.eai.server.YxeaiApplication;
import com.yx.eai.server.core.FlowExecutorManager;
import com.yx.eai.server.core.MapWorker;
import com.yx.eai.server.threads.ThreadWorker;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessThreadAction implements ISocketService {
	Logger logger = LoggerFactory.getLogger(ProcessThreadAction.class);

	ObjectMapper mapper = new ObjectMapper();

	@Override
	public void processMessage(Session session, MessageSocketData message) {
		logger.info("Processing: id: " + message.getId() + " fct: " + message.getFunction()
				+ " : " + message.getValue());

		 Object o = MapWorker.getMap().get(message.getId());
		 if (o != null) {
			 if (o instanceof ThreadWorker) {
				 FlowExecutorManager fem = FlowExecutorManager.
					 mapIdThreadFlowExecutorManager.get(message.getId());
				 if (message.getValue().compareToIgnoreCase("start") == 0) {
					 // A start request for a running executor is refused with a status reply of
					 // not stopped; otherwise init runs before start.
					 if (fem.getThreadRunning()) {
						AnnotatedEchoServer.sendMessage(session,
								 message.getId(), message.getNumeroCorrelation(),
								 EnumFunctionOfWebsocket.ThreadAction.getValueOfEnum(),
								 "status", "not stopped");
					 } else {
						 fem.init();
						 fem.start();
					 }
				}
				if (message.getValue().compareToIgnoreCase("stop") == 0) {
					if (fem.getThreadRunning()) {
						try {
							fem.stop();
						} catch (InterruptedException e) {
							logger.error(e.getLocalizedMessage(), e);
						}
					}
				}
				YxeaiApplication.flowsManager.saveConfig();
			 } else {
				 logger.info("Object non trouvé pour id: " + message.getId() + " fct:"+ message.getFunction());
			 }
		 }
	}


}
