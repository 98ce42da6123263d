package psi.bioreactor.core.communication.message;

/**
 * Hands out DataProcessor instances. Use one per data stream, because each keeps its own state.
 */
public interface MessageProcessorFactory {
	/** Creates a new DataProcessor that can have an internal state - one instance is needed for one data stream. */
	public DataProcessor createProcessor();
}
