package com.yx.eai.server.core;

import com.yx.eai.server.types.EAIMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Objet utiliser pour la mise en attente du chargement
public class PreProcessAcquire {
	Logger logger = LoggerFactory.getLogger(PreProcessAcquire.class);

	public void record(EAIMessage message) {
	}

}
