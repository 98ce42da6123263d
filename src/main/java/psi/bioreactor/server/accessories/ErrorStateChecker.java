/*
 * Reports when an accessory enters or leaves its error state. checkAccessory stores the
 * accessory's error text before the base check so that the failure message can include it. A
 * device answer given through setAnswer can switch off the mail notification, and createMessage
 * clears it, so it affects only the next message.
 */
package psi.bioreactor.server.accessories;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

public class ErrorStateChecker extends AbstractAccessoryChecker
{
	private String err;
	private DeviceIncomingMessage answer;
	@Override
	public boolean isAccessoryOk(IServerAccessory acc)
	{
		return !acc.hasError();
	}

	@Override
	protected String createMessage(IServerAccessory acc, boolean isOk)
	{
		boolean isNotify = isMailNotify();
		answer = null;
		if (!isNotify)
			return null;
		if (isOk)
			return "The accessory [" + acc.getKey() + "] has recovered from error state";
		else
			return "The accessory [" + acc.getKey() + "] has fallen to error state: " + err;
	}

	protected boolean isMailNotify()
	{
		// Without an answer, notification is on by default.
		if (answer == null)
			return true;
		return answer.isMailNotify();
	}

	@Override
	public void checkAccessory(int upTimeSec, IServerAccessory acc, boolean wasOk)
	{
		err = acc.getError();
		super.checkAccessory(upTimeSec, acc, wasOk);
	}

	public void setAnswer(DeviceIncomingMessage answerP)
	{
		answer = answerP;
	}
}
