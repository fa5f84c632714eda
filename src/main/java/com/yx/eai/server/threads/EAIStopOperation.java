package com.yx.eai.server.threads;

/**Lance une exception lors du stop d'un type de travail*/
public class EAIStopOperation extends Exception  {

	private static final long serialVersionUID = -5082922949972793617L;

	public EAIStopOperation(String errorMessage, Throwable e) {
        super(errorMessage, e);
    }

    public EAIStopOperation(String errorMessage) {
        super(errorMessage);
    }
}
