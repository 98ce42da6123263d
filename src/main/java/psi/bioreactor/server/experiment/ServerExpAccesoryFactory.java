/*
 * Server-side accessory factory, installed by createInstance into the inherited static instance;
 * keyed accessories are built with a null second argument.
 */
package psi.bioreactor.server.experiment;

import psi.bioreactor.core.experiment.ExpAccessory;
import psi.bioreactor.core.experiment.ExpAccessoryFactory;

public class ServerExpAccesoryFactory extends ExpAccessoryFactory {
	
	private ServerExpAccesoryFactory(){
		
	}
	public static void createInstance() {
		instance = new ServerExpAccesoryFactory();
	}
	
	@Override
	public ExpAccessory createAccessory(String key) {
		return new ExpAccessory(key, null);
	}

	@Override
	public ExpAccessory createAccessory() {
		return new ExpAccessory();
	}
}
