/*
 * Takes a JSON array of file identifiers from the client and hands it to the flows manager's
 * repriseFile; nothing is sent back on the socket.
 */
package com.yx.eai.server.sockets;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.yx.eai.server.YxeaiApplication;

import java.util.ArrayList;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessRepriseFile implements ISocketService {
	Logger logger = LoggerFactory.getLogger(ProcessRepriseFile.class);

	ObjectMapper mapper = new ObjectMapper();

	@Override
	public void processMessage(Session session, MessageSocketData message) {
		logger.info("Processing: id: " + message.getId() + " fct: " + message.getFunction() + " : " + message.getValue());

		try {
			ArrayList<Long> arrayListFiles = mapper.readValue(message.getValue(), ArrayList.class);
			// Reading the JSON literal null yields null, which is logged as not understood rather
			// than passed on.
			if (arrayListFiles == null) {
				logger.error(message.getId() + " fct: " + message.getFunction() + " : " +  message.getValue() + " non compris");
				return;
			}
			YxeaiApplication.flowsManager.repriseFile(arrayListFiles);
		} catch (JsonProcessingException e) {
			// Malformed JSON is logged and the request is dropped.
			logger.error(e.getLocalizedMessage(), e);
		} 
	}

}
