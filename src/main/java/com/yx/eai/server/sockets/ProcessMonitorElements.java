/*
 * Runs a monitoring search described by the client and replies with the matching files, plus a
 * count when asked. The JSON criteria become a CriteriaSearch and its phase and status enums are
 * set. A MonitorElements built from it then supplies the results, which go back under the request
 * id and correlation number.
 */
package com.yx.eai.server.sockets;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.yx.eai.server.YxeaiApplication;
import com.yx.eai.server.core.MonitorElements;
import com.yx.eai.server.types.CriteriaSearch;
import com.yx.eai.server.types.MonitorData;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessMonitorElements implements ISocketService {
	Logger logger = LoggerFactory.getLogger(ProcessMonitorElements.class);

	ObjectMapper mapper = new ObjectMapper();

	@Override
	public void processMessage(Session session, MessageSocketData message) {
		logger.info("Processing: id: " + message.getId() + " fct: " + message.getFunction() + " : " + message.getValue());

		try {
			// Every occurrence of the text __type is rewritten to @class, not only keys, before
			// the flows manager's mapper reads it.
			String str = message.getValue().replace("__type", "@class");
			CriteriaSearch data = YxeaiApplication.flowsManager.mapper
					.readValue(str,CriteriaSearch.class);
			data.doAffectEnumPhase();
			data.doAffectEnumStatus();
			MonitorElements monitorElements = new MonitorElements(data);
			MonitorData monitorData=new MonitorData();
			monitorData.files=monitorElements.getFiles();
			// sqlCount is left unset unless the criteria ask for a count, so the count query runs
			// only on demand.
			if (data.isDoSelectCount()) {
				monitorData.sqlCount = monitorElements.getCountFiles();
			}
			String dataReturn = mapper.writeValueAsString(monitorData);
			AnnotatedEchoServer.sendMessage(session, message.getId(), message.getNumeroCorrelation(),
							EnumFunctionOfWebsocket.MonitorElements.getValueOfEnum(), dataReturn);
			logger.debug(message.getFunction() + " Objet sérialisé: " + dataReturn);
		} catch (JsonProcessingException e) {
			logger.error(e.getLocalizedMessage(), e);
		} 
	}

}
