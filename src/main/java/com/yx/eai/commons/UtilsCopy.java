/*
 * Copies an input stream to an output stream in blocks while computing the SHA-256 digest of the
 * bytes, and broadcasts progress for a component over the websocket. A copy halts when getEvent,
 * subscribed only while copyByStream runs, sets the shared askToStop flag, or when the component's
 * mode leaves OK. A halted copy ends with EAIStopOperation.
 */
package com.yx.eai.commons;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.yx.eai.server.core.MapWorker;
import com.yx.eai.server.sockets.AnnotatedEchoServer;
import com.yx.eai.server.sockets.EnumFunctionOfWebsocket;
import com.yx.eai.server.threads.EAIEvt;
import com.yx.eai.server.threads.EAIStopOperation;
import com.yx.eai.server.threads.EnumTypeEvent;
import com.yx.eai.server.types.EnumModeComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UtilsCopy {
	/**
	 * Volatile so that a write from getEvent is seen by the copy loop even if the event is posted
	 * on another thread.
	 */
	private volatile boolean askToStop = false;
	Logger logger = LoggerFactory.getLogger(UtilsCopy.class);
	String idComponent;
	
	
	

	
	public UtilsCopy(String idComponent) {
		super();
		this.idComponent = idComponent;
	}

	@Subscribe
	public void getEvent(EAIEvt event) {
		logger.info("UtilsCopy " + idComponent + " " + event.evt.toString());

		if (event.evt == EnumTypeEvent.ASK_TO_STOP) {
			askToStop = true;
		}
		// DISABLE or PAUSE requests a stop, OK clears a pending one, and any other mode leaves the
		// flag as it is.
		if (event.evt == EnumTypeEvent.OUTPUT_CHANGE_MODE_COMPONENT) {
			if (MapWorker.getElement(idComponent).getModeComponent() != EnumModeComponent.DISABLE
					&& MapWorker.getElement(idComponent).getModeComponent() != EnumModeComponent.PAUSE) {
				if (MapWorker.getElement(idComponent).getModeComponent() == EnumModeComponent.OK) {
					askToStop = false;
				}
			} else {
				askToStop = true;
			}
		}
	}

	/**
	 * The idComponent parameter shadows the field inside this method, while getEvent reads the
	 * field set by the constructor. A sizeBufferInKo of zero or less falls back to 8 KB blocks.
	 */
	public String copyByStream(EventBus eventBus, String idComponent, String idMessage,long totalSize, InputStream is, OutputStream os, int sizeBufferInKo,
			HashMap<String, String> propToSend, boolean keepOutputSocketOpen) throws IOException, EAIStopOperation {

		if (eventBus != null) {
			eventBus.register(this);
		}
		// Defaut buffer size 8K
		int bufferSize = 8;
		if (sizeBufferInKo > 0) {
			bufferSize = sizeBufferInKo;
		}
		logger.debug("copyByStream buffer size:" + bufferSize * 1024);
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			logger.error(e.getMessage(), e);
			throw new IOException(e);

		}
		// broadcast on websocket
		HashMap<String, String> mapEventEAI = new HashMap<String, String>(propToSend == null ? new HashMap<>() : propToSend);
		// mapEventEAI starts as a copy of propToSend, or empty when that is null. These keys
		// override entries of the same name, and this one map is updated and sent again for each
		// broadcast.
		mapEventEAI.put("idMessage", idMessage);
		mapEventEAI.put("totalSize",Long.toString(totalSize));
		mapEventEAI.put("currentSize","0");
		mapEventEAI.put("currentSpeed","0");
		
		AnnotatedEchoServer.broadcastMessage(idComponent, EnumFunctionOfWebsocket.EventEAI.getValueOfEnum(),
				mapEventEAI);

		try {
			long currentSize = 0;
			long currentSpeed = 0;
			long intervalTime = 0;
			long startTime = System.currentTimeMillis();
			int len;
			byte[] buffer = new byte[bufferSize * 1024];
			int cptFlux = 10;
			// The read is evaluated before askToStop, so a block read while a stop is already
			// pending is neither hashed nor written.
			while ((len = is.read(buffer)) > 0 && !askToStop) {
				if (MapWorker.getElement(idComponent).getModeComponent() != EnumModeComponent.OK) {
					askToStop = true;
					break;
				}
				messageDigest.update(buffer, 0, len);
				os.write(buffer, 0, len);
				// flush tous les 10 blocs
				--cptFlux;
				if (cptFlux == 0) {
					cptFlux = 10;
					os.flush();
				}
				currentSize += len;
				
				// Send progress at most once per second
				long currentTime = System.currentTimeMillis();
				// intervalTime starts at zero, so the first block always triggers a broadcast, and
				// at most one per second follows.
				if( currentTime-intervalTime> 1000) {
					intervalTime =currentTime;
				
					long delta=currentTime-startTime;
					if(delta<1)
						delta=1;
					if(currentSize <1)
						currentSize=1;
					// Speed is in KB per second since the start: 3,145,728 bytes after 1,500 ms
					// gives 3072 * 1000 / 1500 = 2048.
					currentSpeed = (currentSize/1024)*1000/delta;
					
					// With a negative totalSize, the bytes copied so far are reported as the
					// total.
					if(totalSize<0)
						mapEventEAI.put("totalSize",Long.toString(currentSize));
					mapEventEAI.put("currentSize",Long.toString(currentSize));
					mapEventEAI.put("currentSpeed",Long.toString(currentSpeed));
					AnnotatedEchoServer.broadcastMessage(idComponent, EnumFunctionOfWebsocket.EventEAI.getValueOfEnum(),
							mapEventEAI);
				}
			}
		
			byte[] digest = messageDigest.digest();
			String strDigest = "";
			for (int i = 0; i < digest.length; i++) {
				// Adding 0x100 forces three hex digits, so substring(1) keeps two with a leading
				// zero: byte 0x0a becomes "10a", then "0a". The 32 bytes give 64 characters.
				strDigest += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);

			}
			mapEventEAI.put("SHA-256",strDigest);
			AnnotatedEchoServer.broadcastMessage(idComponent, EnumFunctionOfWebsocket.EventEAI.getValueOfEnum(),
					mapEventEAI);
			return strDigest;
		} finally {
			try {
				if (!keepOutputSocketOpen)
					os.close();
			} finally {
				is.close();
				if (eventBus != null) {
					eventBus.unregister(this);
				}
				// Thrown from finally, this replaces the returned digest, so a stop by event or by
				// mode change reaches the caller as EAIStopOperation.
				if (askToStop) {
					throw new EAIStopOperation("UtilsCopy stop " + idComponent);
				}
			}
		}

	}

}
