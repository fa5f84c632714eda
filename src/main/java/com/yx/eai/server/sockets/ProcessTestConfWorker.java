/*
 * Asks the worker element registered under the message id to test a proposed configuration, and
 * returns its result string to the requesting session.
 */
package com.yx.eai.server.sockets;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.yx.eai.server.core.ICommonElement;
import com.yx.eai.server.core.MapWorker;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessTestConfWorker implements ISocketService {
	Logger logger = LoggerFactory.getLogger(ProcessTestConfWorker.class);

	ObjectMapper mapper = new ObjectMapper();

	@Override
	public void processMessage(Session session, MessageSocketData message) {
		logger.debug("Processing: id: " + message.getId()
				+ " fct: " + message.getFunction() + " : " + message.getValue());
		
		// Remplacer les __type par @class
		message.setValue(message.getValue().replace("__type","@class"));
		 // An unknown id is only logged; the client gets no answer.
		 ICommonElement element = MapWorker.getMap().get(message.getId());
		 if (element != null) {
			 String ret = element.doTestConfig(message.getValue());
				// The reply has no correlation number, only the id, the ResultTestConfiguration
				// code and the raw result string.
				AnnotatedEchoServer.sendMessage(session, message.getId(), null,
						EnumFunctionOfWebsocket.ResultTestConfiguration.getValueOfEnum(), ret);
		 } else {
			 logger.info("Object non trouvé pour id: " + message.getId() + " fct:"+ message.getFunction());
		 }
	}

}
