/*
 * Logs the function and value of an incoming test message and does nothing else: no reply is sent
 * and no state changes.
 */
package com.yx.eai.server.sockets;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessTestMessageSocket implements ISocketService {
	Logger logger = LoggerFactory.getLogger(ProcessTestMessageSocket.class);

	ObjectMapper mapper = new ObjectMapper();

	@Override
	public void processMessage(Session session, MessageSocketData message) {
		logger.info("Processing: " + message.getFunction() + " : " +  message.getValue());
	}


}
