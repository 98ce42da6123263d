package psi.bioreactor.core.communication.message;

/**
 * Chooses the thread a function is invoked on. Each constant below is one choice.
 */
public enum InvokeMode {
	/** the function will be invoked and completed in the current thread */
	CURRENT_THREAD, 
	/** the function will be invoked in the event thread */
	EVENT_DISPATCH_THREAD, 
	/** the function will be invoked in a worker thread */
	SWING_WORKER,
	/** the function will be invoked in a worker thread taken from the executor 
	 * - if no executor is defined it equals to CURRENT_THREAD */ 
	EXECUTOR
}
