/*
 * Resolves the FlowExecutorSettings for a node by finding its enclosing FlowExecutor in MapWorker,
 * caching node-to-flow ids so later calls skip the parent walk.
 */
package com.yx.eai.server.core;

import com.yx.eai.server.types.FlowExecutor;
import com.yx.eai.server.types.FlowExecutorSettings;

import java.util.concurrent.ConcurrentHashMap;

public class SettingsManager {
	private static ConcurrentHashMap<String, String> mapWithFlowExecutor = new ConcurrentHashMap<String, String>();

	// get Flowexecutor settings for child
	public static FlowExecutorSettings getSetting(String idCurrentNoeud) throws ExceptionEAICore {
		// Entries are only ever added to this cache, so a hit goes straight to the flow id found
		// earlier.
		String idFlowExecutor = mapWithFlowExecutor.get(idCurrentNoeud);
		if (idFlowExecutor!=null) {
			return ((FlowExecutor) MapWorker.getMap().get(idFlowExecutor)).getSettings();
		}
		ICommonElement element = null;
		String idTmpNoeud = idCurrentNoeud;
		// Same parent walk as MapWorker.getFlowExecutor; with no FlowExecutor ancestor nothing is
		// cached and ExceptionEAICore is thrown.
		do {
			if (element != null) {
				idTmpNoeud = element.getIdFather();
			}
			element = MapWorker.getMap().get(idTmpNoeud);
		} while (element != null && !(element instanceof FlowExecutor));
		if (element instanceof FlowExecutor) {
			mapWithFlowExecutor.put(idCurrentNoeud , element.getId());
			return ((FlowExecutor) element).getSettings();
		}
		throw new ExceptionEAICore("Setting non trouvé pour le noeud enfant: " + idCurrentNoeud);
	}
	
}
