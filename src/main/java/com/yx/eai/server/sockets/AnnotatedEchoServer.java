/*
 * Runs a JSON-over-WebSocket endpoint at /eai-ws. Each connection is added to a static session
 * list when it opens, is removed when it closes or fails, and is sent an "init" envelope at once.
 * Incoming text is parsed into MessageSocketData and handed to the ISocketService that
 * EnumFunctionOfWebsocket builds from its function field. The static sendMessage and
 * broadcastMessage overloads let handlers reply to one session or to all. Every path ends in the
 * six-argument overload, which builds the JSON envelope and queues it under a fair one-permit
 * semaphore.
 */
package com.yx.eai.server.sockets;

import com.codahale.metrics.annotation.ExceptionMetered;
import com.codahale.metrics.annotation.Metered;
import com.codahale.metrics.annotation.Timed;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.yx.eai.server.YxeaiApplication;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Metered
@Timed
@ExceptionMetered
@ServerEndpoint("/eai-ws")
public class AnnotatedEchoServer {
	static Logger logger = LoggerFactory.getLogger(AnnotatedEchoServer.class);
	
	/**
	 * Shared by every endpoint instance and by the static senders. A copy-on-write list lets
	 * broadcasts iterate over a snapshot while sessions open and close on other threads.
	 */
	public static List<Session> sessions = new CopyOnWriteArrayList<Session>();
	ObjectMapper mapper = new ObjectMapper();
	/**
	 * Has one permit with fair ordering, so callers of the six-argument sendMessage take turns in
	 * arrival order.
	 */
	private final static Semaphore available = new Semaphore(1, true);
	
	@OnOpen
	public void onOpen(final Session session) throws IOException {
		sessions.add(session);
		MessageSocketData messageSocketData = new MessageSocketData();
		messageSocketData.setFunction("init");
		messageSocketData.setValue("Ready to play");
		// The greeting has function "init" and value "Ready to play", with no id or correlation
		// number set.
		session.getAsyncRemote().sendText(mapper.writeValueAsString(messageSocketData));
	}

	@OnMessage
	public void onMessage(final Session session, String message) {

		try {
			MessageSocketData messageSocketData = mapper.readValue(message, MessageSocketData.class);
			logger.debug("receive message ws: " + message);
			// The function field must match a constant name exactly, because valueOf is
			// case-sensitive; for example "DeleteElement" builds a ProcessDeleteElement. A missing
			// function passes a null name, and valueOf throws, which the catch below handles.
			EnumFunctionOfWebsocket.valueOf(messageSocketData.getFunction()).createInstance().processMessage(session, messageSocketData);
		} catch (JsonProcessingException | RuntimeException e) {
			// an unknown function or a failing service: the session stays open and keeps its broadcasts
			logger.error(e.getLocalizedMessage(), e);
		}

	}

	@OnClose
	public void onClose(final Session session, CloseReason cr) {
		// Once removed, the session no longer receives envelopes sent with a null session or
		// through broadcastMessage.
		sessions.remove(session);
	}

	@OnError
    public void onError(Session session, Throwable t) {
		// A failed session is dropped the same way as a closed one, so later broadcasts skip it.
		sessions.remove(session);
        logger.info(t.toString());
        logger.info("Connection error.");
    }

	/**
	 * Core sender: builds a MessageSocketData from the four values, serialises it with a fresh
	 * ObjectMapper and queues it with sendText on the async remote, so it returns before delivery.
	 * A null session means every listed session gets the same JSON text. Serialisation and send
	 * exceptions are logged, not thrown, and the permit is released after either outcome.
	 */
	public static void sendMessage(Session session, String id, String numeroCorrelation, String function,
			String message) {
		try {
			available.acquire();
		} catch (InterruptedException e1) {
			logger.error(e1.getLocalizedMessage(), e1);
		}
		MessageSocketData messageSocketData = new MessageSocketData();
		messageSocketData.setFunction(function);
		messageSocketData.setValue(message);
		messageSocketData.setId(id);
		messageSocketData.setNumeroCorrelation(numeroCorrelation);
		ObjectMapper mapper = new ObjectMapper();
		try {
			String valueAsJSON = mapper.writeValueAsString(messageSocketData);
			// no session given: send to every connected session
			if (session == null) {
				sessions.stream().forEach(value -> {
					logger.debug("sendMessage multi session:" + value + " message:" + valueAsJSON);
					value.getAsyncRemote().sendText(valueAsJSON);
				});
			} else {
				logger.debug("sendMessage session:" + session + " value: "+ valueAsJSON);
				session.getAsyncRemote().sendText(valueAsJSON);
			}
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
		}
		available.release();
	}
	
	/**
	 * Wraps one property in a one-entry JSON object that becomes the envelope value; for example
	 * propName "state" and propValue "run" give {"state":"run"}. It uses the flowsManager mapper
	 * rather than this class's.
	 */
	public static void sendMessage(Session session, String id, String numeroCorrelation, String function, String propName, String propValue) {
		Map<String, String> map = new HashMap<String, String>();
		map.put(propName, propValue);
		try {
			sendMessage(session, id, numeroCorrelation, function, YxeaiApplication.flowsManager.mapper.writer().writeValueAsString(map));
		} catch (JsonProcessingException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Same as above for a whole map; a null session sends the result to every session.
	 */
	public static void sendMessage(Session session, String id, String numeroCorrelation, String function, Map<String, String> map) {
		try {
			sendMessage(session, id, numeroCorrelation, function, YxeaiApplication.flowsManager.mapper.writer().writeValueAsString(map));
		} catch (JsonProcessingException e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Shorthand without a correlation number, so the envelope's numeroCorrelation stays null.
	 */
	public static void sendMessage(Session session, String id, String function, String message) {
		sendMessage(session, id, null, function, message);
	}

	public static void broadcastMessage(String id, String function, String message) {
		logger.debug("broadcastMessage id: " +id+ " function: " + function + " message: " + message);
		// Sends one envelope per session through the four-argument overload, so the permit is
		// taken once per session. With no sessions, only the debug line is written.
		for (Session session : sessions) {
			sendMessage(session, id, function, message);
		}
	}

	public static void broadcastMessage(String id, String function, String propName, String propValue) {
		logger.debug("broadcastMessage id: " +id+ " function: " + function + " propName: " + propName + " propValue: "+ propValue);
		Map<String, String> map = new HashMap<String, String>();
		map.put(propName, propValue);
		try {
			for (Session session : sessions) {
				// The map is serialised again for each session, and a serialisation failure leaves
				// the loop, so the remaining sessions get nothing.
				sendMessage(session, id, function, YxeaiApplication.flowsManager.mapper.writer().writeValueAsString(map));
			}
		} catch (JsonProcessingException e) {
			logger.error(e.getMessage(), e);
		}
	}

	public static void broadcastMessage(String id, String function, HashMap<String, String> map) {
		logger.debug("broadcastMessage id: " +id+ " function: " + function + " map: " + map.toString());
		try {
			for (Session session : sessions) {
				sendMessage(session, id, function, YxeaiApplication.flowsManager.mapper.writer().writeValueAsString(map));
			}
		} catch (JsonProcessingException e) {
			logger.error(e.getMessage(), e);
		}
	}
}
