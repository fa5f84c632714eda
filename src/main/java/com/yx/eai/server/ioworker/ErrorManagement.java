/*
 * Tracks one error state per transaction and pushes changes to websocket clients. Callers run
 * startTransac, then any triggError calls, then endTransac. lastMessage persists across
 * transactions, so a repeated error is not broadcast again, and a clean transaction broadcasts an
 * empty message once to clear it.
 */
package com.yx.eai.server.ioworker;

import com.yx.eai.server.sockets.AnnotatedEchoServer;
import com.yx.eai.server.sockets.EnumFunctionOfWebsocket;
import com.yx.eai.server.types.TypeErrorDescription;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorManagement {
	Logger logger = LoggerFactory.getLogger(ErrorManagement.class);
	public boolean errorTrigger;
	private String lastMessage;
	String id;
	public ErrorManagement(){
		errorTrigger = false;
		lastMessage = "";
	}
	
	/**
	 * A null message counts as "". It is broadcast only on the first error of a transaction, and
	 * only if it differs from the last one sent.
	 */
	public void triggError(String id, String message){
		logger.debug("triggError() "+id+" "+ message);
		if(!errorTrigger){
			//first error -> message
			if(lastMessage.compareTo(message==null?"":message) != 0){
				AnnotatedEchoServer.broadcastMessage( id, EnumFunctionOfWebsocket.AppException.getValueOfEnum(), (message==null?"":message));	
			}
		}
		// The id and message are always updated, even when nothing is broadcast.
		this.id= id;
		errorTrigger = true;
		lastMessage = (message==null?"":message);
	}
	
	public void endTransac(){
		logger.debug("endTransac() ");
		if(!errorTrigger){
			//No error but maybe a previous error
			if(lastMessage.length()>0){
				lastMessage = "";
				AnnotatedEchoServer.broadcastMessage( id, EnumFunctionOfWebsocket.AppException.getValueOfEnum(), "");
			}
		}
	}

	public void startTransac(){
		logger.debug("startTransac() ");
		errorTrigger = false;
	}

	public void clearOldError(){
		logger.debug("clearOldError() ");
		lastMessage = "";
		errorTrigger = false;
		AnnotatedEchoServer.broadcastMessage( id, EnumFunctionOfWebsocket.AppException.getValueOfEnum(), "");
	}
	
	
	/**
	 * Appends to the caller's list in place and returns that same list. It adds only when an error
	 * was raised and its message is not empty.
	 */
	public List<TypeErrorDescription> getListErrors(List<TypeErrorDescription> listError){
		if(errorTrigger){
			if(lastMessage.length()>0){
				listError.add(new TypeErrorDescription(id,lastMessage));
			}
		}
		return listError;
	}
}
