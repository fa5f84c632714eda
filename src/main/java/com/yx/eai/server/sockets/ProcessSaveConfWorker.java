/*
 * Saves a new configuration for the worker element registered under the message id and echoes the
 * saved element back as JSON. Elements whose id is still null go to ProcessAddNewElement instead,
 * and unknown ids are only logged.
 */
package com.yx.eai.server.sockets;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.yx.eai.server.core.ICommonElement;
import com.yx.eai.server.core.MapWorker;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessSaveConfWorker implements ISocketService {
	Logger logger = LoggerFactory.getLogger(ProcessSaveConfWorker.class);

	ObjectMapper mapper = new ObjectMapper();

	@Override
	public void processMessage(Session session, MessageSocketData message) {
		logger.info("Processing: id: " + message.getId()
				+ " fct: " + message.getFunction() + " : " + message.getValue());
		 ICommonElement element = MapWorker.getMap().get(message.getId());
		 if (element != null) {
			 // strSave is a local copy, so the message passed to the add path still holds its
			 // original __type text.
			 String strSave = message.getValue().replace("__type", "@class");
			 if (element.getId() == null) {
				 ProcessAddNewElement addNewElement = new ProcessAddNewElement();
				 addNewElement.processMessage(session,message);
				 return;
			 }
			 element.doSaveConfig(strSave);
			 // The map is read again after the save, so the reply shows whatever entry it holds at
			 // that point.
			 element = MapWorker.getMap().get(message.getId());
			 try {
				String str = mapper.writeValueAsString(element);
				 str = str.replaceAll("@class", "__type");
				// The reply is sent with a null session rather than the caller's, carrying the id,
				// correlation number and SaveFunction code.
				AnnotatedEchoServer.sendMessage(null,
						message.getId(), message.getNumeroCorrelation(),
						EnumFunctionOfWebsocket.SaveFunction.getValueOfEnum(), str);
			} catch (JsonProcessingException e) {
				logger.error(e.getLocalizedMessage(),e);
			}
		 } else {
			 logger.info("Object non trouvé pour id: " + message.getId() + " fct:"+ message.getFunction());
		 }
	}


}
