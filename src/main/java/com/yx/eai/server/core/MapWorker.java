/*
 * Process-wide static registry holding every flow node by id and one Guava EventBus per id. Node
 * lookup can walk up parent ids to the enclosing FlowExecutor, a walk SettingsManager repeats with
 * caching. Buses are created on first lookup or registration, while sending to an id with no bus
 * does nothing.
 */
package com.yx.eai.server.core;

import com.google.common.eventbus.EventBus;
import com.yx.eai.server.threads.EAIEvt;
import com.yx.eai.server.types.FlowExecutor;

import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MapWorker {
	public static Map<String, EventBus> mapEventBus = new HashMap<String, EventBus>();
	private static Map<String, ICommonElement> map = new ConcurrentHashMap<String, ICommonElement>();

	public  static Map<String, ICommonElement> getMap() {
		return map;
	}

	public  static void setMap(Map<String, ICommonElement> map) {
		MapWorker.map = map;
	}

	public static void addElement(String id, ICommonElement element) {
		map.put(id, element);
	}
	// Retourner le flow Executor a partir d'un noeud enfant
	public static FlowExecutor getFlowExecutor(String idNoeud) {
		ICommonElement element = null;
		String idTmpNoeud = idNoeud;
		// The first pass looks up idNoeud itself, later passes the parent's id; the walk stops at
		// a FlowExecutor or at an id missing from the map, which returns null. A processor c whose
		// father b is a FlowExecutor returns b on the second pass.
		do {
			if (element != null) {
				idTmpNoeud = element.getIdFather();
			}
			element  = getMap().get(idTmpNoeud);
		} while (element != null && !(element instanceof FlowExecutor));
		return (FlowExecutor) element;
	}
	// retourner un element
	public static ICommonElement getElement(String idNoeud) {
		return map.get(idNoeud);
	}
	
	//******************************************************
	//REGION gestion des evenement
	//******************************************************
	public static EventBus getEventBus(String id) {
		EventBus eventBus = mapEventBus.get(id);
		if (eventBus==null) {
			eventBus = createEventBus(id);
		}
		return eventBus;
	}
	
	/**
	 * Envoyer le message à l'event bus si il existe
	 * @param idEventBus
	 * @param message
	 */
	public static void doSendEventMessage (String idEventBus,EAIEvt message) {
		// Without a bus for the id the event is dropped; otherwise the bus id is stamped onto the
		// event before posting, so subscribers can tell which bus delivered it.
		if (mapEventBus.get(idEventBus)!=null) {
			message.idEventBus=idEventBus;
			mapEventBus.get(idEventBus).post(message);
		}
	}
	public static EventBus createEventBus(String id) {
		EventBus eventBus = new EventBus();
		mapEventBus.put(id, eventBus);
		return eventBus;
	}
	public static void registerEventListener(String id, EventListener eventListener) {
		EventBus eventBus = mapEventBus.get(id);
		if (eventBus==null) {
			eventBus = createEventBus(id);
		}
		eventBus.register(eventListener);
	}
	public static void removeEventListener(String id, EventListener eventListener) {
		EventBus eventBus = mapEventBus.get(id);
		if (eventBus!=null) {
			eventBus.unregister(eventListener);
		}
	}

}
