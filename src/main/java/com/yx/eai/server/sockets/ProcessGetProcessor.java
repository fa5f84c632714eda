/*
 * Looks up an element in the MapWorker registry by the message id and sends its JSON to the
 * requester. When nothing is registered under that id, the reply value is empty.
 */
package com.yx.eai.server.sockets;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.yx.eai.server.core.MapWorker;

import java.io.IOException;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessGetProcessor implements ISocketService {
	Logger logger = LoggerFactory.getLogger(ProcessGetProcessor.class);
	ObjectMapper mapper = new ObjectMapper();

	@Override
	public void processMessage(Session session, MessageSocketData message) {
		logger.info("Processing: id: " + message.getId() + " fct: " + message.getFunction() + " : " + message.getValue());
		try {
			Object o = MapWorker.getMap().get(message.getId());
			if (o != null) {
				String strProcessor = mapper.writeValueAsString(o);
				// Renames the "@class" key to "__type", the key ProcessAddNewElement reads, so the
				// client sees one type key in both directions. replaceAll works on the whole text,
				// so "@class" inside any string value is renamed too.
				strProcessor = strProcessor.replaceAll("@class", "__type");
				logger.debug(message.getFunction() + " Objet à renvoyer: " + strProcessor);
				AnnotatedEchoServer.sendMessage(session, message.getId(), message.getNumeroCorrelation(),
						EnumFunctionOfWebsocket.ProcessGetProcessor.getValueOfEnum(), strProcessor);
			} else {
				logger.debug(message.getFunction() + " Pas d'objet à renvoyer");
				AnnotatedEchoServer.sendMessage(session, message.getId(), 
						message.getNumeroCorrelation(), EnumFunctionOfWebsocket.ProcessGetProcessor.getValueOfEnum(), "");
			}
		} catch (IOException | NumberFormatException e) {
			logger.error(e.getLocalizedMessage(), e);
		}
	}
	
}
