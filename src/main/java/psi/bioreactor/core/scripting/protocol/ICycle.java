/*
 * Declares read access to a cycle's stages, its accessory, graph color and state flags; stagesLock
 * exposes a lock object alongside the stages collection.
 */
package psi.bioreactor.core.scripting.protocol;

import java.awt.Color;
import java.util.Collection;

import psi.bioreactor.core.scripting.IIdentificable;
import psi.bioreactor.core.scripting.accessories.IAccessory;

public interface ICycle extends IIdentificable {

	public Object stagesLock();
	
	
	public Collection<? extends IStage> stages();
	
	public IAccessory getAccessory();
	
	/**
	 * Color for representation in graphs
	 * @return
	 */
	public Color getGraphColor();

	
	public IStage getStage(int phase);
	
	public boolean isEmpty();
	
	public boolean isIdle();
	
	public boolean isConfig();
}
