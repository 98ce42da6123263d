/*
 * Declares a device message with positional parameters read by index through typed getters and
 * counted by paramCount, a linked peer message, and a PropertyMap context; the constants name
 * context keys.
 */
package psi.bioreactor.core.communication.message;

import psi.bioreactor.core.scripting.PropertyMap;

public interface IDeviceMessage extends IMessage {
	public static final String CTX_CLIENT_CONNID = "clientConnId";
	public static final String CTX_SAVE_PROP = "saveResult";
	public static final String CTX_LOST = "#lost";
	public Object getParam(int i);
	public String getStringParam(int i);
	public boolean getBoolParam(int i);
	public int getIntParam(int i);
	public double getDoubleParam(int i);
	public long getLongParam(int i);
	public int paramCount();
	public IDeviceMessage getPeer();
	public void setPeer(IDeviceMessage peer);
	public PropertyMap context();
	public boolean hasContext();
}
