/*
 * Lists the element types that client requests can create, pairing each constant name with the
 * fully qualified name of an ICommonElement implementation. getInstance builds a blank instance by
 * reflection, and callers such as the add-element handler then fill it through addNew.
 * getEnumFromClassname goes the other way, from a full class name back to its constant.
 */
package com.yx.eai.server.sockets;

import com.yx.eai.server.core.ICommonElement;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum EnumObjectDTO {
	FlowProcessor("FlowProcessor", "com.yx.eai.server.types.FlowProcessor"),
	FlowExecutor("FlowExecutor", "com.yx.eai.server.types.FlowExecutor"),
	FileInputWorker("FileInputWorker", "com.yx.eai.server.ioworker.in.FileInputWorker"),
	FileOutputWorker("FileOutputWorker", "com.yx.eai.server.ioworker.out.FileOutputWorker"),
	FTPInputWorker("FTPInputWorker", "com.yx.eai.server.ioworker.in.FTPInputWorker"),
	HDFSInputWorker("HDFSInputWorker", "com.yx.eai.server.ioworker.in.HDFSInputWorker"),
	SMBInputWorker("SMBInputWorker", "com.yx.eai.server.ioworker.in.SMBInputWorker"),
	SFTPInputWorker("SFTPInputWorker", "com.yx.eai.server.ioworker.in.SFTPInputWorker"),
	HTTPInputWorker("HTTPInputWorker", "com.yx.eai.server.ioworker.in.HTTPInputWorker"),
	KafkaInputWorker("KafkaInputWorker", "com.yx.eai.server.ioworker.in.KafkaInputWorker"),
	SFTPOutputWorker("SFTPOutputWorker", "com.yx.eai.server.ioworker.out.SFTPOutputWorker"),
	FTPOutputWorker("FTPOutputWorker", "com.yx.eai.server.ioworker.out.FTPOutputWorker"),
	SMBOutputWorker("SMBOutputWorker", "com.yx.eai.server.ioworker.out.SMBOutputWorker"),
	KafkaOutputWorker("KafkaOutputWorker", "com.yx.eai.server.ioworker.out.KafkaOutputWorker"),
	NullOutputWorker("NullOutputWorker", "com.yx.eai.server.ioworker.out.NullOutputWorker"),
	MLLPOutputWorker("MLLPOutputWorker", "com.yx.eai.server.ioworker.out.MLLPOutputWorker"),
	CriteriaSearch("CriteriaSearch", "com.yx.eai.server.types.CriteriaSearch");
	
	private String valueOfEnum;
	private String classname;
	Logger logger = LoggerFactory.getLogger(EnumObjectDTO.class);
	
	private EnumObjectDTO(String value, String classname) {
		this.valueOfEnum = value;
		this.classname = classname;
	}
	
	public String getValueOfEnum() {
		return valueOfEnum;
	}
	
	public String getClassname() {
		return classname;
	}
	
	/**
	 * Loads the class by its full name and calls the first entry from getConstructors with no
	 * arguments. Reflection failures, such as a class absent from the classpath, are logged and
	 * turn into null. A class that does not implement ICommonElement throws ClassCastException at
	 * the cast, and that exception is not caught here.
	 */
	public ICommonElement getInstance() {
		try {
			Class<?> c = Class.forName(classname);
			Constructor<?> constructor = c.getConstructors()[0];
			return (ICommonElement) constructor.newInstance();
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Scans all constants, comparing full class names regardless of case; for example
	 * "COM.YX.EAI.SERVER.TYPES.FLOWEXECUTOR" returns FlowExecutor. An unmatched name gives null,
	 * and a null argument throws from compareToIgnoreCase.
	 */
	public static EnumObjectDTO getEnumFromClassname(String classname) {
		for (EnumObjectDTO value : values()) {
			if (value.classname.compareToIgnoreCase(classname) == 0)
				return value;
		}
		return null;
	}
}
