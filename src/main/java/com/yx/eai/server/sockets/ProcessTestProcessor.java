/*
 * Runs one processor definition supplied by the client against a sample message and returns the
 * outcome. The request is a JSON object whose message and processor fields are Base64 text, and
 * both are decoded with the platform charset. The processor JSON has __type turned into @class, is
 * read as a CommonProcessor by the flows manager's mapper and is run through doTestProcessor. The
 * result goes back as a map of status, names and Base64-encoded output.
 */
package com.yx.eai.server.sockets;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.yx.eai.server.YxeaiApplication;
import com.yx.eai.server.core.processors.CommonProcessor;
import com.yx.eai.server.core.processors.IReturnProcessor;
import com.yx.eai.server.types.EAIMessage;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessTestProcessor implements ISocketService {
	Logger logger = LoggerFactory.getLogger(ProcessTestProcessor.class);

	ObjectMapper mapper = new ObjectMapper();

	@Override
	public void processMessage(Session session, MessageSocketData message) {
		logger.info("Processing: id: " + message.getId() + " fct: "
				+ message.getFunction() + " : " + message.getValue());

		try {
			// Only IOException and NumberFormatException are caught below. A missing field or
			// invalid Base64 makes decode throw, and that exception leaves this method.
			Map<String, String> map = mapper.readValue(message.getValue(),
					Map.class);
			
			String messageToTest = new String(Base64.getDecoder().decode(
					map.get("message")));
			String processorToTest = new String(Base64.getDecoder().decode(
					map.get("processor")));
			// Changer les type en class
			processorToTest = processorToTest.replaceAll("__type", "@class");
			CommonProcessor commonProcessor = YxeaiApplication.flowsManager.mapper
					.readValue(processorToTest, CommonProcessor.class);
			if (commonProcessor != null) {
				try {
					EAIMessage eaiMessage = new EAIMessage(null,
							messageToTest.getBytes(), null);
					IReturnProcessor retValue = commonProcessor
							.doTestProcessor(eaiMessage);
					Map<String, String> retMap = new HashMap<String, String>();
					retMap.put("status", retValue.status.toString());
					retMap.put("processorName", retValue.processorName);
					retMap.put("processorId", retValue.processorName);

					String messageTested = new String(retValue.message.getData());

					logger.debug("Test processor:" + commonProcessor.id
							+ " message:" + map.get("message") 
							+ " résultat:" + messageTested);
					
					// The output is re-encoded so the reply carries Base64 like the request; for
					// example, the output ok is sent as b2s=.
					retMap.put("message", Base64.getEncoder().encodeToString(
							messageTested.getBytes()));
					AnnotatedEchoServer.sendMessage(session, message.getId(),
							message.getNumeroCorrelation(),
							EnumFunctionOfWebsocket.ProcessTestProcessor
									.getValueOfEnum(), retMap);
				} catch (Exception e) {
					// Any failure while running the processor is sent to the client with the
					// exception message as the payload in place of the result map.
					logger.error(e.getLocalizedMessage(), e);
					AnnotatedEchoServer.sendMessage(session, message.getId(),
							message.getNumeroCorrelation(),
							EnumFunctionOfWebsocket.ProcessTestProcessor
									.getValueOfEnum(), e.getLocalizedMessage());
					return;
				}

			}

		} catch (IOException | NumberFormatException e) {
			logger.error(e.getLocalizedMessage(), e);
		}

	}

}
