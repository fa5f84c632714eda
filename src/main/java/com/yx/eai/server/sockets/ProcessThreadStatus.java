/*
 * Replies with the status of the thread worker registered under the message id, using the
 * ThreadStatus function code and the request's correlation number.
 */
package com.yx.eai.server.sockets;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.yx.eai.server.core.MapWorker;
import com.yx.eai.server.threads.ThreadWorker;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessThreadStatus implements ISocketService {
	Logger logger = LoggerFactory.getLogger(ProcessThreadStatus.class);

	ObjectMapper mapper = new ObjectMapper();

	@Override
	public void processMessage(Session session, MessageSocketData message) {
		logger.info("Processing: id: " + message.getId() + " fct: " + message.getFunction()
				+ " : " + message.getValue());

		 Object o = MapWorker.getMap().get(message.getId());
		 if (o != null) {
			 // Elements of any other type get no reply and no log; only an unknown id is logged.
			 if (o instanceof ThreadWorker) {
				 ThreadWorker tw = (ThreadWorker) o;
				 // The value of getStatus is passed as the payload as it stands; this class adds
				 // no JSON step.
				 AnnotatedEchoServer.sendMessage(session,
						 message.getId(), message.getNumeroCorrelation(),
						 EnumFunctionOfWebsocket.ThreadStatus.getValueOfEnum(), 
						 tw.getStatus());
			 } 
		 } else {
			 logger.info("Object non trouvé pour id: " + message.getId() + " fct:"+ message.getFunction());
		 }
	}

}
