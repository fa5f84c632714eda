/*
 * Contract for the handlers EnumFunctionOfWebsocket builds: each receives the sending session and
 * the parsed message.
 */
package com.yx.eai.server.sockets;

import javax.websocket.Session;

public interface ISocketService {

	void processMessage(Session session, MessageSocketData message);
}
