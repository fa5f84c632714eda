/*
 * Runs Java script text, held in content, against a message with the Janino script evaluator.
 * doTestProcessor gives the script the data as a String, the EAIMessage itself and a fresh
 * ContextProcessor. It then maps the script's return value to a status: a String replaces the
 * data, a Boolean acts as a filter, and anything else is an error. The script is compiled on every
 * call. doProcessStream returns null, so Processors drives this class only through
 * doTestProcessor.
 */
package com.yx.eai.server.core.processors;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.yx.eai.server.types.EAIMessage;
import com.yx.eai.server.types.EnumStatusEAIMessage;
import com.yx.eai.server.types.TypeErrorDescription;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.ScriptEvaluator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property="@class")
public class JavaProcessor extends CommonProcessor {

	Logger logger = LoggerFactory.getLogger(JavaProcessor.class);

	String type ="JAVA";
	
	


	@Override
	public IReturnProcessor doProcessStream(IParamProcessor message) {
		
		
		return null;
	}

	@Override
	public List<TypeErrorDescription> getListErrors(List<TypeErrorDescription> listError) {
		return listError;
	}

	@Override
	public IReturnProcessor doTestProcessor( EAIMessage parmessage) {
		logger.debug("doTestProcessor()");

		IReturnProcessor  ret = new IReturnProcessor();

		// Messages without in-memory data pass through unchanged with OK, and the script does not
		// run.
		if (parmessage.getData() == null) {
			ret.message = parmessage;
			ret.status = EnumStatusEAIMessage.OK;
			return ret;
		}
		ContextProcessor  contextProcessor = new ContextProcessor();
		// Bytes are decoded here, and encoded again below, with the platform default charset.
		String strMessage = new String(parmessage.getData());
		ScriptEvaluator se = new ScriptEvaluator();
		// An Object return type lets one script return a String, a Boolean or anything else, and
		// the type picks the branch below.
		se.setReturnType(Object.class);
		      
		String[] parameterNames   = new String[] { "message", "eaimessage","context" };
		Class<?>[]  parameterClasses  = new Class[] { String.class,EAIMessage.class,ContextProcessor.class };

        se.setParameters(parameterNames, parameterClasses);

        // Values must line up by position with parameterNames and parameterClasses.
        Object[] parameterValue   = new Object[] { strMessage,  parmessage,contextProcessor };

        try {
			se.cook(this.content);
			Object oResultat = se.evaluate(parameterValue);
			if (oResultat instanceof String) {
				parmessage.setData(((String)oResultat).getBytes());
				ret.message = parmessage;
				ret.status = EnumStatusEAIMessage.OK;
			} else if ( oResultat instanceof Boolean ) {
// considere que si resultat boolean, alors c'est pour le filtre				
				ret.message = parmessage;
				// false gives FILTRED, which makes Processors stop the chain at this step; true
				// keeps the data as it is, with OK.
				if (!(Boolean) oResultat) {
					ret.status = EnumStatusEAIMessage.FILTRED;
				} else {
					ret.status = EnumStatusEAIMessage.OK;
				}
			} else {
				// Any other result is stored as text and reported as ERROR. For example, Integer
				// 42 becomes the data "42", and null becomes "null".
				parmessage.setData(String.valueOf(oResultat).getBytes());
				ret.message = parmessage;
				ret.status = EnumStatusEAIMessage.ERROR;
			}

			logger.info("context value: " + contextProcessor.value);

			for (Map.Entry<String, Object> entry : parmessage.getMapMessage().entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				logger.debug("message hashmap: " + key + "=" + value);
			  }

        } catch (CompileException | InvocationTargetException e) {
        	logger.error(e.getMessage());
        	// On a compile or runtime failure, the original message is replaced by a new one whose
        	// data is the error text.
        	ret.message = new EAIMessage(null, String.valueOf(e.getMessage()).getBytes(), null);
    		ret.status = EnumStatusEAIMessage.ERROR;                      
        }
		
		return ret;
	}

}
