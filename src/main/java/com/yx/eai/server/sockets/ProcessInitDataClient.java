/*
 * Answers a client's init request by pushing two separate messages on the same session: first the
 * current error list from the flows manager, then the node counter list from the database manager.
 * Each list is serialized to JSON with the shared mapper and sent under its own function code,
 * reusing the request id with no correlation number. The two sends are independent, so if the
 * first list fails to serialize, that failure is logged and the second message still goes out.
 */
package com.yx.eai.server.sockets;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.yx.eai.server.YxeaiApplication;
import com.yx.eai.server.core.DBManager;
import com.yx.eai.server.types.NoeudCptDTO;
import com.yx.eai.server.types.TypeErrorDescription;

import java.util.List;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessInitDataClient implements ISocketService {
	Logger logger = LoggerFactory.getLogger(ProcessInitDataClient.class);

	ObjectMapper mapper = new ObjectMapper();

	@Override
	public void processMessage(Session session, MessageSocketData message) {
		logger.info("Processing: id: " + message.getId() + " fct: " + message.getFunction() + " : " + message.getValue());
		// Errors are pushed first, so the client receives ListCurrentError before InitNoeudCpt.
		doSendCurrentError(session, message);
		doSendCpt(session, message);
	}

	private void doSendCpt(Session session, MessageSocketData message) {
		List<NoeudCptDTO> list = DBManager.getInstance().getListNoeudCPT();
		try {
			String str = mapper.writeValueAsString(list);
			AnnotatedEchoServer.sendMessage(session, message.getId(), null,
							EnumFunctionOfWebsocket.InitNoeudCpt.getValueOfEnum(), str);
			logger.debug(message.getFunction() + " Objet sérialisé " +  
					EnumFunctionOfWebsocket.InitNoeudCpt.getValueOfEnum() + ":" +str);
		} catch (JsonProcessingException e) {
			// Only serialization failures are caught here; the counter message is then not sent.
			logger.error(e.getLocalizedMessage(),e);
		}
	}

	private void doSendCurrentError(Session session, MessageSocketData message) {
		List<TypeErrorDescription> errors = YxeaiApplication.flowsManager
				.getListErrors();
		try {
			String str = mapper.writeValueAsString(errors);
			AnnotatedEchoServer.sendMessage(session, message.getId(), null,
							EnumFunctionOfWebsocket.ListCurrentError.getValueOfEnum(), str);
			logger.debug(message.getFunction() + " Objet sérialisé " +  
					EnumFunctionOfWebsocket.ListCurrentError.getValueOfEnum() + " : " +str);
		} catch (JsonProcessingException e) {
			logger.error(e.getLocalizedMessage(),e);
		}
	}



}
