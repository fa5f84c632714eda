/*
 * Maps the function names carried by WebSocket messages to the classes that handle them, and
 * builds a handler by reflection. Each constant holds its own name and, where it has a handler,
 * the simple name of an ISocketService class in this package. Constants whose class name is null
 * have no handler.
 */
package com.yx.eai.server.sockets;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum EnumFunctionOfWebsocket {
	ThreadIt("ThreadIt", null),
	TestFunction("TestFunction", "ProcessTestMessageSocket"), 
	SaveFunction("SaveFunction", "ProcessSaveConfWorker") , 
	TestConfiguration("TestConfiguration", "ProcessTestConfWorker") , 
	ResultTestConfiguration("ResultTestConfiguration", null),
	AppException("AppException", null),
	ListCurrentError("ListCurrentError", "ProcessSendListCurrentError"),
	InitDataClient("InitDataClient", "ProcessInitDataClient"),
	InitNoeudCpt("InitNoeudCpt", null),
	AddNewElement("AddNewElement", "ProcessAddNewElement"),
	DeleteElement("DeleteElement", "ProcessDeleteElement"),
	ThreadStatus("ThreadStatus", "ProcessThreadStatus"),
	ThreadAction("ThreadAction", "ProcessThreadAction"),
	EventEAI("EventEAI", null),
	UpdateNoeudCPT("UpdateNoeudCPT", null),
	MonitorElements("MonitorElements", "ProcessMonitorElements"),
	ProcessSchema("ProcessSchema", "ProcessSchema"),
	HistoriqueMessageGetDetail("HistoriqueMessageGetDetail", "ProcessHistoriqueMessageGetDetail"),
	ProcessRepriseFile("ProcessRepriseFile", "ProcessRepriseFile"), 
	ProcessGetFile("ProcessGetFile", "ProcessGetFile"),
	ProcessGetProcessor("ProcessGetProcessor", "ProcessGetProcessor"),
	ProcessTestProcessor("ProcessTestProcessor", "ProcessTestProcessor"),
	ProcessTestProcessors("ProcessTestProcessors", "ProcessTestProcessors");
	
	private String valueOfEnum;
	private String classname;
	Logger logger = LoggerFactory.getLogger(EnumFunctionOfWebsocket.class);
	
	private EnumFunctionOfWebsocket(String value, String service) {
		this.valueOfEnum = value;
		this.classname = service;
	}
	
	public String getValueOfEnum() {
		return valueOfEnum;
	}
	
	public String getClassvalue() {
		return classname;
	}
	
	/**
	 * Resolves the class name inside com.yx.eai.server.sockets, so ProcessAddNewElement loads
	 * com.yx.eai.server.sockets.ProcessAddNewElement. It then calls the first entry from
	 * getConstructors with no arguments, so that constructor must take none. Reflection failures
	 * are logged and yield null. A null class name does the same, because the lookup then searches
	 * for a class named "null".
	 */
	public ISocketService createInstance() {
		try {
			Class<?> c = Class.forName("com.yx.eai.server.sockets." + classname);
			Constructor<?> constructor = c.getConstructors()[0];
			return (ISocketService) constructor.newInstance();
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
}
