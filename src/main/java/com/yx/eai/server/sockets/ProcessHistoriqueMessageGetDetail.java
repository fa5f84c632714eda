/*
 * Fetches the stored detail of a history error entry from the database and sends it Base64-encoded
 * to the requester.
 */
package com.yx.eai.server.sockets;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.yx.eai.server.core.DBManager;
import com.yx.eai.server.core.ExceptionEAICore;

import java.util.Base64;
import java.util.Map;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessHistoriqueMessageGetDetail implements ISocketService {
	Logger logger = LoggerFactory.getLogger(ProcessHistoriqueMessageGetDetail.class);
	ObjectMapper mapper = new ObjectMapper();

	@Override
	public void processMessage(Session session, MessageSocketData message) {
		logger.info("Processing: id: " + message.getId() + " fct: " + message.getFunction() + " : " + message.getValue());
		try {
			@SuppressWarnings("unchecked")
			Map<String, String> map = mapper.readValue(message.getValue(), Map.class);
			String strElement = map.get("id");
			if (strElement == null) {
				logger.error(message.getId() + " fct: " + message.getFunction() + " : " + message.getValue() + " non compris");
				return;
			}

			// A non-numeric id, a database ExceptionEAICore or bad JSON is logged in the catch
			// below, and nothing is sent.
			byte[] blob = DBManager.getInstance().getHistoriqueMessageErreurDetail(Long.parseLong(strElement));
			
			AnnotatedEchoServer.sendMessage(session, message.getId(), message.getNumeroCorrelation(),
					EnumFunctionOfWebsocket.HistoriqueMessageGetDetail.getValueOfEnum(), Base64.getEncoder().encodeToString(blob));
			
		} catch (JsonProcessingException | NumberFormatException | ExceptionEAICore e) {
			logger.error(e.getLocalizedMessage(), e);
		}

	}
}
