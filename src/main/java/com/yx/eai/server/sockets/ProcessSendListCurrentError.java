/*
 * Replies to the requesting session with the flows manager's current error list, serialized as
 * JSON under the ListCurrentError function code.
 */
package com.yx.eai.server.sockets;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.yx.eai.server.YxeaiApplication;
import com.yx.eai.server.types.TypeErrorDescription;

import java.util.List;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessSendListCurrentError implements ISocketService {
	Logger logger = LoggerFactory.getLogger(ProcessSendListCurrentError.class);

	ObjectMapper mapper = new ObjectMapper();

	@Override
	public void processMessage(Session session, MessageSocketData message) {
		logger.info("Processing: id: " + message.getId() + " fct: " + message.getFunction() + " : " + message.getValue());

		List<TypeErrorDescription> errors = YxeaiApplication.flowsManager.getListErrors();
		try {
			String str = mapper.writeValueAsString(errors);
			// No correlation number is passed, so the reply carries only the request id, just like
			// the error push in the init handler.
			AnnotatedEchoServer.sendMessage(session, message.getId(), null,
							EnumFunctionOfWebsocket.ListCurrentError.getValueOfEnum(), str);
			logger.debug(message.getFunction() + " Objet sérialisé: " +  str);
		} catch (JsonProcessingException e) {
			// A serialization failure is logged and nothing is sent.
			logger.error(e.getLocalizedMessage(),e);
		}
	}



}
