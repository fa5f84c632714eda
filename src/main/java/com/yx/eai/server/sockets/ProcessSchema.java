/*
 * Sends the flows schema to the client as pretty-printed JSON under the ProcessSchema function
 * code and the request's correlation number. Every @class in the output is rewritten back to
 * __type before sending.
 */
package com.yx.eai.server.sockets;

import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.yx.eai.server.YxeaiApplication;

import java.io.IOException;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessSchema implements ISocketService {
	Logger logger = LoggerFactory.getLogger(ProcessSchema.class);

	ObjectMapper mapper = new ObjectMapper();

	@Override
	public void processMessage(Session session, MessageSocketData message) {
		logger.info("Processing: id: " + message.getId()
				+ " fct: " + message.getFunction() + " : " + message.getValue());
		// A fresh mapper is built on each call and shadows the field. The disabled auto-detection
		// of creators, getters and is-getters therefore shapes only this output.
		ObjectMapper mapper = new ObjectMapper();
		mapper.disable(MapperFeature.AUTO_DETECT_CREATORS,
		   MapperFeature.AUTO_DETECT_GETTERS,
		   MapperFeature.AUTO_DETECT_IS_GETTERS);

		ObjectWriter writer = mapper.writer(new DefaultPrettyPrinter());
		try {
			String s = writer.writeValueAsString(YxeaiApplication.flowsManager.getFlowsSchema());
			s = s.replaceAll("@class", "__type");
			logger.debug("ProcessSchema(): " + s);
			AnnotatedEchoServer.sendMessage(session, message.getId(),
						message.getNumeroCorrelation(), EnumFunctionOfWebsocket.ProcessSchema.getValueOfEnum(), s);
		} catch (IOException e) {
			// IOException is the parent of Jackson's processing exceptions; on failure, nothing is
			// sent.
			logger.error(e.getMessage(), e);
		}

	}

}
