package psi.bioreactor.core.upgrade;

/**
 * The async check returns at once. The sync check blocks the caller, so keep it off the EDT. The
 * handle methods must run on the EDT because they update the GUI.
 */
public interface IUpgradeChecker {
	
	/**
	 * Async
	 * @param parent
	 * @param notifyUpdated Informs the dialog on successful update - usefull with no checker notification flag
	 * @param reInstall Force reinstall package
	 */
	public void checkForUpgradesAsync(Object parent, boolean notifyUpdated, boolean reInstall);
	
	
	/**
	 * Sync - Can hang the application
	 * @param parent
	 * @param notifyUpdated Informs the dialog on successful update - usefull with no checker notification flag
	 * @param reInstall Force reinstall package
	 */
	public void checkForUpgradesSync(Object parent, boolean notifyUpdated, boolean reInstall);

	
	/**
	 * Get Error that could occured
	 * @return
	 */
	public String getErrorMsg();

	
	public boolean hasError();

	
	/**
	 * Installs package from repo
	 * @param info
	 */
	public void applyUpgrade(Object info);

	
	/**
	 * Get repository
	 * @return
	 */
	public String getRepository();
	

	/**
	 * Set repository for upgrades
	 * @param repo
	 */
	public void setRepository(String repo);
	

	/**
	 * Call from EDT, will inform GUI
	 * @param info
	 */
	public void handleUpgradeAvailable(Object info);
	

	/**
	 * Call from EDT, will inform GUI
	 * @param info
	 */
	public void handleUpgradeConfirmed(Object info);
}
