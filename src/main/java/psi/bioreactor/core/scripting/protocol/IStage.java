package psi.bioreactor.core.scripting.protocol;

import java.util.Collection;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.protocol.EmptyProtocolException;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;

/**
 * getValue takes only elapsed seconds, because the stage holds its own duration through
 * getDuration and setDuration.
 */
public interface IStage extends PacketSerializable {

	/**
	 * Phase duration in seconds
	 * @return
	 */
	public int getDuration();
	
	
	/**
	 * @param dur Phase duration in seconds
	 */
	public void setDuration(int dur);
	
	/**
	 * Return current phase generated value
	 * @param doc
	 * @param acc
	 * @param elapsedSec
	 * @return
	 * @throws psi.bioreactor.core.protocol.EmptyProtocolException
	 */
	public Object getValue(ILiveExperiment doc, IAccessory acc, int elapsedSec) throws EmptyProtocolException;
	

	/**
	 * The phase among phaseTypes() that is currently selected for this stage.
	 */
	public AbstractPhase<?> getCurrentPhaseType();
	
	
	public String getCurrentKey();
	
	
	public Collection<AbstractPhase<?>> phaseTypes();
	
	
	public boolean isEmpty();

	
	void off();
}
