/*
 * Fans each incoming message out to every flow processor of one flow executor, records history
 * rows and counters through DBManager, and queues the messages per processor id in a static map
 * shared by all managers. Ready processor ids wait in a shared priority queue.
 * doCallNextEAIMessage polls one id and, holding a single-permit semaphore, hands that processor's
 * oldest pending message to ProcessExecutorManager as a job and marks the processor busy. When a
 * job finishes, it re-queues its processor if the processor is still OK, clears the busy mark and
 * calls doCallNextEAIMessage again, so the work chains from job to job. start relies on the thread
 * that init creates. Static maps track files in use per source node and per processor, so a file
 * is released once no processor still holds it.
 */
package com.yx.eai.server.core;

import com.google.common.eventbus.Subscribe;
import com.yx.eai.commons.Utils;
import com.yx.eai.server.core.processors.IReturnProcessor;
import com.yx.eai.server.ioworker.out.StandardOutputWorker;
import com.yx.eai.server.threads.EAIEvt;
import com.yx.eai.server.threads.EAIStopOperation;
import com.yx.eai.server.threads.EnumTypeEvent;
import com.yx.eai.server.threads.ThreadWorker;
import com.yx.eai.server.types.EAIMessage;
import com.yx.eai.server.types.EnumModeComponent;
import com.yx.eai.server.types.EnumPhaseEAIMessage;
import com.yx.eai.server.types.EnumStatusEAIMessage;
import com.yx.eai.server.types.FlowExecutor;
import com.yx.eai.server.types.FlowProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowExecutorManager implements IFlowExecutorManager{
	
	/**
	 * Files in use per source node, keyed and valued "idNoeudSource:filename"; only whether the
	 * key is present matters.
	 */
	protected static Map<String,String> mapFileInProcess = new ConcurrentHashMap<String,String>();
	/**
	 * Files held by each flow processor, keyed and valued "idProcessor:filename";
	 * removeFileInProcessor checks it before releasing the file from mapFileInProcess.
	 */
	protected  static Map<String,String> mapFileInProcessProcessor =new ConcurrentHashMap<String,String>();
	
	/**
	 * Every manager, keyed by its thread worker id; the constructor adds each new instance here.
	 */
	public static Map<String,FlowExecutorManager> mapIdThreadFlowExecutorManager =new HashMap<String,FlowExecutorManager>();
	
	protected Queue<Runnable> queueOfExecutor = new PriorityQueue<Runnable>();
	/**
	 * Pending messages per flow processor id, kept oldest first. Lists are appended and removed
	 * under semaphore_lstIdProcessorInThread.
	 */
	protected volatile static Map<String,ArrayList<EAIMessage>> mapOfQueueOfMessage = new ConcurrentHashMap<String,ArrayList<EAIMessage>>();
	/**
	 * Being a priority queue, ready processor ids are polled in natural String order, not insertion
	 * order. Input threads and jobs add to it concurrently.
	 */
	private  static Queue<String> listIdProcessor =new PriorityBlockingQueue<String>();
	/**
	 * Single permit guarding lstIdProcessorInThread, which holds processors with a job in flight,
	 * and the pending lists of mapOfQueueOfMessage. At most one job per processor runs at a time.
	 */
	private static Semaphore semaphore_lstIdProcessorInThread=new Semaphore(1);
	private static List<String> lstIdProcessorInThread=new ArrayList<String>();
	
	/**
	 * Count of jobs currently running. addEAIMessagetoProcess starts a dispatch itself only when
	 * this is zero; otherwise a finishing job does it.
	 */
	private static AtomicInteger nbThreadFlowProcessor = new AtomicInteger();

	static Logger logger = LoggerFactory.getLogger(FlowExecutorManager.class);

	FlowExecutor flowExecutor = new FlowExecutor();
	
	/**
	 * Thread that runs the executor's input ThreadWorker. It is created by init and started by
	 * start.
	 */
	Thread currentThread;
	
	
	
	/**
	 * Reports the worker's isRunning flag, or false when the executor has no worker.
	 */
	public boolean getThreadRunning() {
		if(flowExecutor.getThreadWorker() != null)
			return flowExecutor.getThreadWorker().isRunning;
		return false;
	}
	
	
	/**
	 * Needs a flow executor with a thread worker, since the constructor registers this manager
	 * under that worker's id.
	 */
	public FlowExecutorManager(FlowExecutor flowExecutor) {
		this.flowExecutor=flowExecutor;
		FlowExecutorManager.mapIdThreadFlowExecutorManager.put(flowExecutor.getThreadWorker().getId(), this);
	}
	
	
	/**
	 * If the current worker is running, waits up to 1000 ms for the previous thread. The worker is
	 * then cloned. The clone replaces the current worker, is registered in MapWorker, and gets a
	 * new, unstarted thread only when it has an input worker; otherwise currentThread keeps its
	 * old value.
	 */
	public void init() {
		if(flowExecutor.getThreadWorker() != null && flowExecutor.getThreadWorker().isRunning) {
			try {
				if(currentThread != null) {
					logger.debug("Attente ancien thread pour: "+flowExecutor.getId());
					currentThread.join(1000);
					logger.debug("Fin attente ancien thread pour: "+flowExecutor.getId());
				}
			} catch (InterruptedException e) {
				logger.error(e.getMessage(),e);
			}
		}
		
		ThreadWorker threadWorker = flowExecutor.getThreadWorker().clone();
		if(threadWorker.getInputWorker() != null) {
			logger.info("Initialisation d'un thread pour: "+flowExecutor.getId());
			
			flowExecutor.setThreadWorker(threadWorker);
			MapWorker.addElement(threadWorker.getId(), threadWorker);
			threadWorker.setIsRunning(true);
			currentThread = new Thread(threadWorker);
			currentThread.setName(threadWorker.getName());
		}
		
		startFlowProcessors();
		
	}
	
	
    /**
     * Signals ASK_TO_START on the worker's event bus and then starts the thread built by init. It
     * runs startFlowProcessors again, which skips processors whose ids are already queued or have
     * a job in flight.
     */
    public void start() {
    	logger.info("Démarrage thread: "+flowExecutor.getId());
    	MapWorker.doSendEventMessage(MapWorker.getFlowExecutor(flowExecutor.getId()).getThreadWorker().getId(), new EAIEvt(EnumTypeEvent.ASK_TO_START, null));
		currentThread.start();
		startFlowProcessors();
	}
    
    /**
     * Handles only mode-change events whose parameter is STARTING. Each flow processor whose
     * output processor id equals the event's bus id is restarted, dispatch is triggered if it was
     * re-queued, and its output worker, cast to StandardOutputWorker, is told the STARTING
     * transition is done.
     */
    @Subscribe
    public void  getEvent(EAIEvt event) {
    	if(event.evt == EnumTypeEvent.OUTPUT_CHANGE_MODE_COMPONENT && event.param instanceof EnumModeComponent) {
    		switch((EnumModeComponent)event.param) {
    			case STARTING:
    				for(FlowProcessor fp : flowExecutor.getFlowsProcessor()) {
    					if(fp.getOutputProcessor() != null && fp.getOutputProcessor().getId().compareTo(event.idEventBus)==0) {
    						if(startFlowProcessor(fp)){
    							doCallNextEAIMessage();
    						}
    						((StandardOutputWorker) fp.getOutputProcessor()).doManageEndTransition(EnumModeComponent.STARTING);
    					}
    				}
    		break;
    		}
    	}
    }
    
    /**
     * Dispatches once after the loop if at least one processor was newly queued.
     */
    private void startFlowProcessors() {
    	boolean fpStarted=false;
    	for(FlowProcessor fp : flowExecutor.getFlowsProcessor()) {
			if (startFlowProcessor(fp)) {
				fpStarted=true;
			}
		}
    	if(fpStarted) {
			doCallNextEAIMessage();
		}
    }
    
    /**
     * Returns true only when the processor's id is newly added to the ready queue. It returns
     * false with no output processor, or when the id is already queued or has a job in flight.
     */
    public boolean startFlowProcessor(FlowProcessor fp) {
		if(fp.getOutputProcessor()!=null)
		{
			// Registering on the output processor's event bus lets mode changes reach getEvent.
			MapWorker.getEventBus(fp.getOutputProcessor().getId()).register(this);
			// In OK mode the pending list of the flow processor is dropped before processFileFromTmp
			// reloads it from the history.
			if(fp.getOutputProcessor().getModeComponent() == EnumModeComponent.OK)
				mapOfQueueOfMessage.remove(fp.getId());
			fp.processFileFromTmp();
			if(!listIdProcessor.contains(fp.getId()) && !lstIdProcessorInThread.contains(fp.getId())) {
				listIdProcessor.add(fp.getId());
				// When this id is the only one queued, it is dispatched at once. For example, with
				// an empty queue, adding "fp1" gives size 1, so doCallNextEAIMessage polls "fp1"
				// and starts a job if "fp1" has pending messages.
				if(listIdProcessor.size()==1) {
					doCallNextEAIMessage();
				}
				return true;
			}
			
		}
		return false;
    }
	
	/**
	 * Signals ASK_TO_STOP, clears the worker's running flag and waits up to 10 seconds for the
	 * input thread to end.
	 */
	public void stop() throws InterruptedException {
		logger.info("Arrêt thread: "+flowExecutor.getId());
		MapWorker.doSendEventMessage(MapWorker.getFlowExecutor(flowExecutor.getId()).getThreadWorker().getId(), new EAIEvt(EnumTypeEvent.ASK_TO_STOP, null));
		if(flowExecutor.getThreadWorker() != null) {
			flowExecutor.getThreadWorker().setIsRunning(false);
		}
		if(currentThread != null) {
			currentThread.join(10000);
		}
	}
	
	
	/**
	 * Each flow processor receives its own doClone of the message, and the original is returned
	 * unchanged. With no flow processors, the file is released from mapFileInProcess at once,
	 * because no processor will release it through removeFileInProcessor.
	 */
	@Override
	public EAIMessage process(EAIMessage message) {
		
		if(flowExecutor.getFlowsProcessor().size()<1)
			removeFileInProcess(message.getNoeudsource(),message.getOriginalFilename());
		for(FlowProcessor flowProcessor : flowExecutor.getFlowsProcessor()) {
			addEAIMessagetoProcess(message.doClone(),flowProcessor);
	   }
		return message;
	}
	
	public void addEAIMessagetoProcess(EAIMessage message,FlowProcessor flowProcessor)
	{
		if(flowProcessor.getOutputProcessor()!=null) {
			logger.debug("addEAIMessagetoProcess: "+message.getId()+" pour "+flowProcessor.getId() );
			// DISABLE records the message as filtered for this processor, releases its file and drops it. PAUSE records and queues it
			// without dispatch. OK records, queues and marks the processor ready. Any other mode
			// drops it. For a reprise the message id already is the history id, so no history row
			// or pending count is added.
			switch(flowProcessor.getOutputProcessor().getModeComponent())
			{
				case DISABLE:
					if(!message.isReprise())
					{
						// A filtered row is inserted and immediately marked OK, so it never counts
						// as pending.
						long idFiltred = DBManager.getInstance().insertHistorique(message.getId(),flowExecutor.getId(),message.getNoeudsource(),flowProcessor.getId(),message.getOriginalFilename(),null,EnumPhaseEAIMessage.FILTRED);
						DBManager.getInstance().updateHistoriqueStatus(idFiltred,EnumStatusEAIMessage.OK,EnumPhaseEAIMessage.FILTRED);
					}
					removeFileInProcessor(flowExecutor,message.getNoeudsource(),flowProcessor.getId(),message.getOriginalFilename());
					return;
				case PAUSE:
				{
					if(!message.isReprise())
						DBManager.getInstance().updateCpt(flowProcessor.getOutputProcessor().getId(),EnumStatusEAIMessage.PENDING,1);
					long idHistorique = 0;
					if(!message.isReprise())
					{
						idHistorique = DBManager.getInstance().insertHistorique(message.getId(),flowExecutor.getId(),message.getNoeudsource(),flowProcessor.getId(),message.getOriginalFilename(),null,EnumPhaseEAIMessage.INPROCESS);
					}
					else 
					{
						idHistorique = message.getId();
					}	
					message.setIdHistorique(idHistorique);
					DBManager.getInstance().updateHistoriqueStatus(idHistorique,EnumStatusEAIMessage.PENDING,EnumPhaseEAIMessage.INPROCESS);
					break;
				}
				case OK:
				{
					long idHistorique;
					if(!message.isReprise()) // hors reprise : nouvelle entrée d'historique
					{
						idHistorique = DBManager.getInstance().insertHistorique(message.getId(),flowExecutor.getId(),message.getNoeudsource(),flowProcessor.getId(),message.getOriginalFilename(),null,EnumPhaseEAIMessage.INPROCESS);
						DBManager.getInstance().updateCpt(flowProcessor.getOutputProcessor().getId(),EnumStatusEAIMessage.PENDING,1);
					}
					else 
					{
						idHistorique = message.getId();
					}	
					message.setIdHistorique(idHistorique);
					DBManager.getInstance().updateHistoriqueStatus(idHistorique,EnumStatusEAIMessage.PENDING,EnumPhaseEAIMessage.INPROCESS);
					break;
				}
				default:
					logger.info("addEAIMessagetoProcess() message non traité car "+flowProcessor.getOutputProcessor().getModeComponent());
					return;
			}
			
			// The list is appended under the same permit that doCallNextEAIMessage holds while it
			// removes the head, so appends and removals never interleave. acquireUninterruptibly
			// means an interrupt cannot drop the message.
			semaphore_lstIdProcessorInThread.acquireUninterruptibly();
			ArrayList<EAIMessage> array = mapOfQueueOfMessage.get(flowProcessor.getId());
			if(array == null) array = new ArrayList<EAIMessage>();
			array.add(message);
			mapOfQueueOfMessage.put(flowProcessor.getId(),array);
			semaphore_lstIdProcessorInThread.release();
			// Only OK mode marks the processor ready. A dispatch is started here only when no job
			// is running; otherwise the running job's own doCallNextEAIMessage picks this
			// processor up.
			if(flowProcessor.getOutputProcessor() != null && flowProcessor.getOutputProcessor().getModeComponent() == EnumModeComponent.OK)
			{
				if(!listIdProcessor.contains(flowProcessor.getId()))
					listIdProcessor.add(flowProcessor.getId());
				if(nbThreadFlowProcessor.get()<1)
				{
					doCallNextEAIMessage();
				}
			}
		}
	}
	
	/**
	 * Builds the job for one message of one flow processor. doCallNextEAIMessage calls it after
	 * marking the processor busy, and the job clears that mark when it finishes.
	 */
	public Runnable getRunnableWaitingMessage(EAIMessage message,FlowProcessor flowProcessor)
	{
		return new Runnable() {
		@Override
		  public void run() {
				
				nbThreadFlowProcessor.incrementAndGet();
				logger.debug("Runnable message:"+message.getId()+" pour "+flowProcessor.getId() );
			
				DBManager.getInstance().updateHistoriqueStatus(message.getIdHistorique(),EnumStatusEAIMessage.PENDING, EnumPhaseEAIMessage.CURRENTPROCESSING);
				
				boolean error = false;
				try {
					IReturnProcessor retProcessor = flowProcessor.getProcessors().doRunProcessors(message);
					
					
					// On OK, the output sends the processed message, saveTmpData stores the
					// original message under its history id, the history is marked SENDED and the
					// OK counter rises by one.
					if(retProcessor.status==EnumStatusEAIMessage.OK)
					{
						flowProcessor.getOutputProcessor().doProcessMessage(retProcessor.message);
						
						flowProcessor.getOutputProcessor().saveTmpData(message,message.getIdHistorique());
						
						DBManager.getInstance().updateHistoriqueStatus(message.getIdHistorique(),EnumStatusEAIMessage.OK,EnumPhaseEAIMessage.SENDED);
						DBManager.getInstance().updateCpt(flowProcessor.getOutputProcessor().getId(),EnumStatusEAIMessage.OK,1);
						
					 } else {
	        			 DBManager.getInstance().updateHistoriqueStatus(message.getIdHistorique(),retProcessor.status,EnumPhaseEAIMessage.ENDPROCESSING);
	        			 // For ERROR, the processor's message data is read as the error text. It
	        			 // is stored as a summary prefixed with the processor name, plus a
	        			 // compressed copy.
	        			 if(retProcessor.status==EnumStatusEAIMessage.ERROR) {
	        				 String processorError = new String(retProcessor.message.getData());
	        				 DBManager.getInstance().updateErrorMessage(message.getIdHistorique(), retProcessor.processorName+": "+processorError, Utils.compress(processorError));
	        			 }
	        			 DBManager.getInstance().updateCpt(flowProcessor.getOutputProcessor().getId(),retProcessor.status,1);
					}
				} catch (EAIStopOperation e) {
					logger.info("FlowExecutorManager: stop action process() processorid: "+flowProcessor.getId()+" "+e.getMessage());
					DBManager.getInstance().updateHistoriqueStatus(message.getIdHistorique(),EnumStatusEAIMessage.PENDING, EnumPhaseEAIMessage.CURRENTPROCESSING);
				} catch (Throwable e) {
					logger.debug("FlowExecutorManager: throwable process() processorid: "+flowProcessor.getId()+" "+e.getMessage());
					logger.error(e.getMessage(),e);
					DBManager.getInstance().updateHistoriqueStatus(message.getIdHistorique(),EnumStatusEAIMessage.ERROR,EnumPhaseEAIMessage.ENDPROCESSING);
					String stacktrace =ExceptionUtils.getStackTrace(e);
					DBManager.getInstance().updateErrorMessage(message.getIdHistorique(), ExceptionUtils.getMessage(e), Utils.compress(stacktrace));
					DBManager.getInstance().updateCpt(flowProcessor.getOutputProcessor().getId(),EnumStatusEAIMessage.ERROR,1);
					error=true;
				}
				// The payload is dropped once the outcome is recorded.
				message.setData(null);
				
				if(error)
					logger.debug("FlowExecutorManager: process() ERREUR en en cours idHistorique: "+message.getIdHistorique() );
				
				
				// Only an output still in OK mode lowers the pending count, releases the file and
				// re-queues the processor for its next message. In other modes the processor stays
				// out of the ready queue until startFlowProcessor re-queues it on STARTING.
				switch(flowProcessor.getOutputProcessor().getModeComponent())
				{
					case OK:
						DBManager.getInstance().updateCpt(flowProcessor.getOutputProcessor().getId(),EnumStatusEAIMessage.PENDING,-1);
						removeFileInProcessor(flowExecutor,message.getNoeudsource(),flowProcessor.getId(),message.getOriginalFilename());
						listIdProcessor.add(flowProcessor.getId());
						break;
					default:
						break;
				}
				
				
				
				
				// The busy mark is cleared before dispatching, so doCallNextEAIMessage can select
				// this processor again.
				try {
					semaphore_lstIdProcessorInThread.acquire();
					lstIdProcessorInThread.remove(flowProcessor.getId());
				} catch (InterruptedException e) {
					logger.debug(e.getMessage(),e);
				}
				semaphore_lstIdProcessorInThread.release();
				
				doCallNextEAIMessage();
				// The counter drops only after the next dispatch, so it stays at one or more while
				// that job is being submitted.
				nbThreadFlowProcessor.decrementAndGet();
				
			}
		};
	}
	
	/**
	 * Starts at most one job per call. An id with no pending list, a non-OK output or an empty
	 * list is dropped from the ready queue, and the next id is tried recursively. A busy id is put
	 * back and the call returns; for example, with queue ["a","b"] and "a" busy, "a" is re-added
	 * and "b" waits for a later call.
	 */
	private void doCallNextEAIMessage(){
		
		String idProcessor = listIdProcessor.poll();
		
		if(idProcessor==null)
			return;
		
		if(mapOfQueueOfMessage.get(idProcessor)==null)
		{
			doCallNextEAIMessage();
			return;
		}
			
		try {
			semaphore_lstIdProcessorInThread.acquire();
			
			if(lstIdProcessorInThread.contains(idProcessor))
			{
				listIdProcessor.add(idProcessor);
				semaphore_lstIdProcessorInThread.release();
				return;
			}
			
			// The polled id must name a FlowProcessor registered in MapWorker.
			FlowProcessor fp = (FlowProcessor)MapWorker.getElement(idProcessor);
			if(fp.getOutputProcessor() != null && fp.getOutputProcessor().getModeComponent() != EnumModeComponent.OK) {
				semaphore_lstIdProcessorInThread.release();
				doCallNextEAIMessage();
				return ;
			}
			ArrayList<EAIMessage> pendingMessages=mapOfQueueOfMessage.get(idProcessor);
			if(pendingMessages == null || pendingMessages.size() < 1)
			{
				semaphore_lstIdProcessorInThread.release();
				doCallNextEAIMessage();
				return ;
			}
		
			// The oldest pending message is taken. The processor is marked busy before the job is
			// submitted, so no second job starts for it until this one finishes.
			Runnable job = getRunnableWaitingMessage(pendingMessages.remove(0),fp);
			lstIdProcessorInThread.add(idProcessor);
			ProcessExecutorManager.addJob(job);
		
		} catch (InterruptedException e) {
			logger.debug(e.getMessage(),e);
		}
		semaphore_lstIdProcessorInThread.release();
	
	}

	public static void addFileInProcess(String idNoeudSource,String filename)
	{
		logger.debug("addFileInProcess(): "+idNoeudSource+":"+filename);
		mapFileInProcess.put(idNoeudSource+":"+filename,idNoeudSource+":"+filename);
	}
	

	public static void removeFileInProcess(String idNoeudSource,String filename)
	{
		logger.debug("removeFileInProcess(): "+idNoeudSource+":"+filename);
		mapFileInProcess.remove(idNoeudSource+":"+filename);
	}
	
	public static void addFileInProcessor(String idProcessor,String filename)
	{
		logger.debug("addFileInProcessor(): "+idProcessor+":"+filename);
		mapFileInProcessProcessor.put(idProcessor+":"+filename,idProcessor+":"+filename);
	}
	
	/**
	 * Releases this processor's hold on the file, and releases the source node's hold once no
	 * processor of the executor still holds it. For example, with p1 and p2 holding "f", finishing
	 * p1 keeps "node:f"; finishing p2 removes it.
	 */
	public static void removeFileInProcessor(FlowExecutor flowExecutor,String idNoeudSource,String idProcessor,String filename)
	{
		logger.debug("removeFileInProcessor(): "+idProcessor+":"+filename);
		mapFileInProcessProcessor.remove(idProcessor+":"+filename);
		if(!isFileInProcessor(flowExecutor,filename))
			removeFileInProcess(idNoeudSource,filename);
	}
	
	/**
	 * Checks only the flow processors of the given executor, so holds from other executors'
	 * processors are ignored.
	 */
	public static boolean isFileInProcessor(FlowExecutor flowExecutor,String filename)
	{	
		for(FlowProcessor flowProcessor : flowExecutor.getFlowsProcessor()) {
			if(mapFileInProcessProcessor.get(flowProcessor.getId()+":"+filename)!=null)
			{
				return true;
			}
		}
		return false;
	}
	
	public static boolean isFileInProcess(String idNoeudExecutor,String filename)
	{
		
		logger.debug("isFileInProcess(): "+idNoeudExecutor+":"+filename+" taille thread: "+ProcessExecutorManager.getSize());
		
		if(mapFileInProcess.get(idNoeudExecutor+":"+filename) == null)
		{
			return false;
		}
		return true;
	}

	
	/**
	 * Removes the key built from idExecutor and filename; idNoeudSource is not used.
	 */
	public static void removeFileInProcess(String idNoeudSource,String idExecutor,String filename)
	{
		logger.debug("removeFileInProcessor(): "+idExecutor+":"+filename);
		mapFileInProcess.remove(idExecutor+":"+filename);
	}
	
}
