package psi.bioreactor.core.scripting.protocol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.protocol.EmptyProtocolException;
import psi.bioreactor.core.scripting.IIdentificable;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;

/**
 * With XmlAccessType.NONE, JAXB binds only explicitly annotated members, so subclasses must
 * annotate anything that should persist. T is the value type returned by getValue. getGraphValue,
 * effectiveMin and effectiveMax report that value as a double for plotting. A phase has no effect
 * unless it is bound.
 */
@XmlAccessorType(value = XmlAccessType.NONE)
public abstract class AbstractPhase<T> implements IIdentificable, PacketSerializable {

	/**
	 * Get default or user defined value for this phase. All Phases uses this method.
	 * @param doc 
	 * @param acc 
	 * @param durationSec
	 * @param elapsedSec
	 * @return
	 * @throws psi.bioreactor.core.protocol.EmptyProtocolException
	 */
	public abstract T getValue(ILiveExperiment doc, IAccessory acc, int durationSec, int elapsedSec) throws EmptyProtocolException;

	
	/**
	 * Helper for graph to get graph ready value. The value must be somehow converted for this method to work
	 * @param durationSec
	 * @param elapsedSec
	 * @return
	 */
	public abstract double getGraphValue(int durationSec, int elapsedSec);
	
	
	/**
	 * Indicate this phase active state for the scripting interpreter and group editor. For phase to have any effect the phase must
	 * be bound.<br><br>
	 * <i>Cross bound phases should be transparent and call setBound of each other phase if different cycle for example</i>
	 * @param b
	 */
	public abstract void setBound(boolean b);
	
	
	/**
	 * Return true if this phase is currently active
	 * @return
	 */
	public abstract boolean isBound();
	
	
	/**
	 * Returns true for config phases (the ones that has nothing to do with the live scripting)
	 * @return
	 */
	public abstract boolean isConfig();
	
	
	/**
	 * Returns true for phases that can be used in scripting interpreter
	 * @return
	 */
	public abstract boolean isScripting();
	
	
	public abstract String getDescription();
	
	
	/**
	 * Copy properties of another phase to this phase of same type
	 * <i>Copy is used only between value phases of same type</i>
	 * @param cycle2
	 */
	public abstract void copyFrom(AbstractPhase<?> cycle2);


	/**
	 * Returns effective minimal range for graph for fixed value
	 * @return
	 */
	public abstract double effectiveMin();

	/**
	 * Returns effective maximal range for graph for fixed value
	 * @return
	 */
	public abstract double effectiveMax();
	
}
