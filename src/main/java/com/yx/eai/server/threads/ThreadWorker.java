/*
 * Drives one IWorker on its own thread: run() repeatedly calls doProcessor, then waits the node's
 * configured frequency in one-second steps while isRunning stays true. Each status change is
 * pushed through AnnotatedEchoServer as a ThreadStatus message. Any Throwable from a cycle is
 * reported to the worker's error management and stops the processor. If a FlowExecutor is
 * registered under this id, its manager is re-initialised and restarted; otherwise the loop ends.
 * init must run after id is set, because it registers this element in MapWorker under that id and
 * then initialises the input worker with it.
 */
package com.yx.eai.server.threads;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.yx.eai.server.YxeaiApplication;
import com.yx.eai.server.core.ICommonElement;
import com.yx.eai.server.core.IWorker;
import com.yx.eai.server.core.MapWorker;
import com.yx.eai.server.core.SettingsManager;
import com.yx.eai.server.sockets.AnnotatedEchoServer;
import com.yx.eai.server.sockets.EnumFunctionOfWebsocket;
import com.yx.eai.server.types.EAIMessage;
import com.yx.eai.server.types.EnumModeComponent;
import com.yx.eai.server.types.FlowExecutor;
import com.yx.eai.server.types.FlowExecutorSettings;
import com.yx.eai.server.types.TypeErrorDescription;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.CLASS, property = "@class")
public class ThreadWorker implements ICommonElement, Runnable, Flow.Publisher<String> {

	Logger logger = LoggerFactory.getLogger(ThreadWorker.class);


	@JsonProperty
	IWorker inputWorker;

	/**
	 * Volatile so a value written from another thread, for example through setIsRunning, is seen
	 * by the run loop's checks without locking.
	 */
	@JsonProperty
	public volatile boolean isRunning = false;

	@JsonProperty
	public String id;

	// Indique le composant parent
	public String idFather;

	@Override
	public String getId() {

		return id;
	}

	/**
	 * The copy shares the same inputWorker reference, gets its own logger and publisher, and is
	 * not added to MapWorker.
	 */
	@Override
	public ThreadWorker clone() {
		ThreadWorker threadWorker = new ThreadWorker();
		threadWorker.setIdThread(this.getIdThread());
		threadWorker.idFather = this.idFather;
		threadWorker.isRunning = this.isRunning;
		threadWorker.inputWorker = this.inputWorker;
		return threadWorker;
	}

	@Override
	public void run() {
		logger.debug("Thread run pour " + this.getId());

		// The opening status is only sent when the worker was already marked running before the
		// thread started.
		if (isRunning) {
			AnnotatedEchoServer.sendMessage(null, this.id, null, EnumFunctionOfWebsocket.ThreadStatus.getValueOfEnum(), "status",
					Boolean.toString(isRunning));
		}

		while (isRunning) {
			try {

				// Exécution du traitement du processeur d'entrée
				inputWorker.doProcessor();

				try {
					// Attente découpée en secondes pour pouvoir gérer l'arrêt :
					// on vérifie la valeur de isRunning à chaque loop

					FlowExecutorSettings settings = SettingsManager.getSetting(id);

					// Default wait of 6 seconds when the node has no settings or no
					// threadFrequenceInSeconde.
					int nbSec = 6;

					if (settings != null && settings.threadFrequenceInSeconde != null) {
						nbSec = settings.threadFrequenceInSeconde;
					} else {
						logger.info("Valeur de threadFrequenceInSeconde non trouvé, utilisation d'une valeur par défaut");
					}

					// Post-decrement gives exactly nbSec sleeps, e.g. 3 gives three one-second
					// sleeps; 0 or a negative value skips the wait.
					while (nbSec-- > 0) {
						Thread.sleep(1000);
						// Checking after each second lets a stop request end the wait within about
						// one second instead of a full period.
						if (!isRunning) {
							break;
						}
					}

				} catch (InterruptedException e) {
					// The interruption is only logged, so the outer loop carries on while
					// isRunning is still true.
					logger.error("ThreadWorker run(): " + e.getMessage(), e);
				}

			} catch (Throwable e) {
				// capture toute erreur (à ce niveau)
				logger.error("ThreadWorker run(): " + e.getMessage(), e);

				// déclenche une erreur
				if (inputWorker.getErrorManagement() != null) {
					// A Throwable with no message is reported as the text "null".
					inputWorker.getErrorManagement().triggError(inputWorker.getId(),
							e.getMessage() == null ? "null" : e.getMessage());
				}

				// The processor is stopped before any restart, so the restarted flow starts from a
				// stopped worker.
				inputWorker.stopProcessor();

				// Looks up the flow executor registered under this worker's own id.
				FlowExecutor fe = MapWorker.getFlowExecutor(this.id);
				if (fe != null) {
					logger.error("Tentative de redemarrage du flowexeuctor");

					AnnotatedEchoServer.sendMessage(null, this.id, null, EnumFunctionOfWebsocket.ThreadStatus.getValueOfEnum(), "status",
							Boolean.toString(isRunning));

					// ferme la transaction errornée
					if (inputWorker.getErrorManagement() != null) {
						inputWorker.getErrorManagement().endTransac();
					}

					// Clearing the flag first lets a worker started by the restart below begin
					// cleanly.
					isRunning = false;

					// Redémarre le flow
					fe.getFlowExecutorManager().init();
					fe.getFlowExecutorManager().start();
					// Returning skips the final stopProcessor and status message, because the
					// processor was already stopped above.
					return;
				}
				// no flow executor to restart it: the worker stops
				isRunning = false;
			}

		}

		// Stop le processeur
		inputWorker.stopProcessor();

		// Reached after a normal stop or after an error with no flow executor, so it reports
		// false.
		AnnotatedEchoServer.sendMessage(null, this.id, null, EnumFunctionOfWebsocket.ThreadStatus.getValueOfEnum(), "status",
				Boolean.toString(isRunning));

		logger.info("ThreadWorker run(): Arrêt Thread" + inputWorker.getClass().getName(), this);
	}

	public IWorker getInputWorker() {
		return inputWorker;
	}

	public void setInputWorker(IWorker inputWorker) {
		this.inputWorker = inputWorker;
	}

	public String getName() {
		if (inputWorker != null) {
			return inputWorker.getClass().getName() + " - id: " + this.id + " - type: " + inputWorker.getNameTypeProcessor() + " - hash: " + inputWorker.hashCode();
		} else {
			return this.id;
		}
	}

	public boolean isRunning() {
		return this.isRunning;
	}

	/**
	 * The message is sent before the assignment, but it already carries the new value.
	 */
	public void setIsRunning(boolean isRunning) {
		AnnotatedEchoServer.sendMessage(null, this.id, null, EnumFunctionOfWebsocket.ThreadStatus.getValueOfEnum(), "status",
				Boolean.toString(isRunning));
		this.isRunning = isRunning;
	}

	public String getIdThread() {
		return this.id;
	}

	public void setIdThread(String id) {
		this.id = id;
	}

	/**
	 * The caller's list acts as an accumulator that the input worker extends; without an input
	 * worker it comes back unchanged.
	 */
	public List<TypeErrorDescription> getListErrors(List<TypeErrorDescription> listError) {
		// Recherche la liste des erreur dans l'arbre des worker
		if (inputWorker != null) {
			listError = inputWorker.getListErrors(listError);
		}
		return listError;
	}

	@Override
	public void init(String idFather) {
		this.idFather = idFather;

		// Enregistre le noeud dans MapWorker
		MapWorker.addElement(this.id, this);

		// Inicialise le noeud et le subnoeud
		if (inputWorker != null) {
			inputWorker.init(this.id);
		}
	}

	@Override
	public String getIdFather() {
		return idFather;
	}

	@Override
	public void setIdFather(String idFather) {
		this.idFather = idFather;
	}

	@Override
	public ICommonElement addNew(String idFather, String json) {
		this.id = UUID.randomUUID().toString();
		this.idFather = idFather;
		this.isRunning = false;
		// The json argument is ignored; the new element is registered under a fresh random UUID
		// and starts stopped.
		MapWorker.getMap().put(id, this);
		return this;
	}

	@Override
	public void removeChildElement(String id) {
		// Doit être appelé uniquement sur l'élément parent, pour supprimer le type de
		// processor

	}

	@Override
	public void doSaveConfig(String messageJSON) {
		try {

			ObjectMapper mapper = new ObjectMapper();

			// The whole JSON is forwarded to the input worker only when it has an "inputWorker"
			// key. A parse failure is logged and skips the global save.
			Map<String, String> map = mapper.readValue(messageJSON, Map.class);

			if (map.get("inputWorker") != null) {
				inputWorker.doSaveConfig(messageJSON);
			}

			YxeaiApplication.flowsManager.saveConfig();

		} catch (JsonProcessingException e) {
			logger.error(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public String doTestConfig(String messageJSON) {
		return null;
	}

	public void addInputWorker(IWorker inputWorker) {
		// The previous worker's MapWorker entry is removed so it is not left behind. The new
		// worker is neither registered nor initialised here.
		if (this.inputWorker != null && this.inputWorker.getId() != null) {
			// suppression de l'élément de map (pour être remplacé)
			MapWorker.getMap().remove(this.inputWorker.getId());
		}

		this.inputWorker = inputWorker;

	}

	public String getStatus() {

		return Boolean.toString(this.isRunning());

	}

	@Override
	public void restoreFileFromTmp(EAIMessage historiquefile) {
		logger.warn(this.getClass().getName() + " restoreFileFromTmp() non implémenté");
	}

	@Override
	public EnumModeComponent getModeComponent() {
		//TODO completor voir si on implement un getModeComponent dans le workerManager
		return null;
	}

	@Override
	public void setId(String value) {
		this.id = value;
	}

	/**
	 * Subscribers are handed to this SubmissionPublisher, which delivers items on its default
	 * executor.
	 */
	SubmissionPublisher<String> publisher = new SubmissionPublisher<String>();

	@Override
	public void subscribe(Flow.Subscriber<? super String> subscriber) {
		publisher.subscribe(subscriber);
	}


}
