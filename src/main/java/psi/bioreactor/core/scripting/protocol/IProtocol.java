package psi.bioreactor.core.scripting.protocol;

import java.util.Collection;

import psi.bioreactor.core.scripting.IId;

public interface IProtocol extends IId {
	
	public String getName();
	
	public String getUserName();
	
	/**
	 * When this protocol was created? Ms
	 * @return
	 */
	public long getCreatedMs();
	
	/**
	 * Looks up a cycle by accessory name rather than by position.
	 */
	public ICycle getCycle(String accName);

	public Collection<? extends ICycle> cycles();
	

	/**
	 * This is partial version of the protocol. This could be problematic when editing such protocol and saving!
	 * @return
	 */
	public boolean isPartialLoad();
}
