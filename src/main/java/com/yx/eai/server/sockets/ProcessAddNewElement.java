/*
 * Creates a new element from a client request. The JSON value names its type in "__type", the
 * matching EnumObjectDTO builds a blank instance, and addNew fills it from the id and the raw
 * JSON. The element then registered in MapWorker under the new id is serialised and sent back to
 * the requesting session.
 */
package com.yx.eai.server.sockets;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.yx.eai.server.core.ICommonElement;
import com.yx.eai.server.core.MapWorker;

import java.util.Map;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessAddNewElement implements ISocketService {
	Logger logger = LoggerFactory.getLogger(ProcessAddNewElement.class);
	ObjectMapper mapper = new ObjectMapper();

	@Override
	public void processMessage(Session session, MessageSocketData message) {
		logger.info("Processing: id: " + message.getId() + " fct: " + message.getFunction() + " : " + message.getValue());
		try {
			@SuppressWarnings("unchecked")
			Map<String, String> map = mapper.readValue(message.getValue(), Map.class);
			String strElement = map.get("__type");
			logger.info("build objet: " + strElement);
			EnumObjectDTO dto = null;
			if (strElement != null) {
				try {
					// valueOf needs the exact constant name, such as "FileInputWorker"; a missing
					// or unmatched type leaves dto null.
					dto = EnumObjectDTO.valueOf(strElement);
				} catch (IllegalArgumentException e) {
					// unknown type, reported below
				}
			}

			if (dto == null) {
				logger.info(strElement + " not found in enumObjectDTO");
				return;
			}

			ICommonElement addedElement = dto.getInstance().addNew(message.getId(), message.getValue());

			// Reads the element back from the shared MapWorker registry by the id addNew assigned,
			// so the reply shows what was registered rather than the raw request.
			String strAddedElement = mapper.writeValueAsString(MapWorker.getMap().get(addedElement.getId()));

			AnnotatedEchoServer.sendMessage(session, message.getId(), message.getNumeroCorrelation(),
					EnumFunctionOfWebsocket.AddNewElement.getValueOfEnum(), strAddedElement);
			logger.debug(message.getFunction() + " Objet sérialisé: " + strAddedElement);
		} catch (JsonProcessingException e) {
			logger.error(e.getLocalizedMessage(), e);
		}
	}

}
