/*
 * Deletes the element named by the message id. The element is detached from its parent, dropped
 * from the MapWorker registry, and the configuration is saved. The id is then echoed back to the
 * requester.
 */
package com.yx.eai.server.sockets;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.yx.eai.server.YxeaiApplication;
import com.yx.eai.server.core.ICommonElement;
import com.yx.eai.server.core.MapWorker;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessDeleteElement implements ISocketService {
	Logger logger = LoggerFactory.getLogger(ProcessDeleteElement.class);
	ObjectMapper mapper = new ObjectMapper();
	
	@Override
	public void processMessage(Session session, MessageSocketData message) {
		logger.info("Processing: id: " + message.getId() + " fct: " + message.getFunction() + " : " + message.getValue());
		ICommonElement element = MapWorker.getMap().get(message.getId());
		// Nothing is sent when the id is unknown or the element has no registered parent, so the
		// client gets no reply in those cases.
		if (element != null) {
			ICommonElement elementFather = MapWorker.getMap().get(element.getIdFather());
			if (elementFather != null) {
				elementFather.removeChildElement(message.getId());
				MapWorker.getMap().remove(message.getId());

				// Saving after both removals writes a configuration that no longer contains the
				// element.
				YxeaiApplication.flowsManager.saveConfig();
				AnnotatedEchoServer.sendMessage(session, message.getId(), message.getNumeroCorrelation(),
						EnumFunctionOfWebsocket.DeleteElement.getValueOfEnum(), "" + message.getId());
				logger.debug("Objet supprimé:" + message.getId());
			}
		}
	}

}
