package psi.bioreactor.core.protocol;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.CompiledScript;
import javax.script.ScriptException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.scripting.ScriptExecutor;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.device.IGroup;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;
import psi.bioreactor.core.watchdog.WatchDogEventType;

@XmlRootElement(name=ScriptPhase.KEY)
public class ScriptPhase extends AbstractPhase<Object>
	{
	/** Class level logger. */
	private static final Logger logger = Logger.getLogger(ScriptPhase.class.getName());

	public static final String KEY = "script";
	/** The maximum time script is allowed to run. Override it by setting
	 * property "experiment.maxScriptTimeMs".
	 */
	private static final int SCRIPT_MAX_TIME_MS = 500;

	/** The executor. */
	private ScriptExecutor executor;
	/** The script source. */
	private String source;
	/** Maximum script wait time in milliseconds. */
	private final long maxWaitTimeMs;
	/** Very simple error handling: keep last error message so we do not flood the
	 * system with errors if the script is not OK to start with; only if the return
	 * message changed, we issue another error message. */
	private String lastError;

	/** Needed for JAXB. The source is empty by default. */
	public ScriptPhase()
		{
		this("");
		}

	public ScriptPhase(String source)
		{
		setSource(source);
		maxWaitTimeMs = readMaxTimeMs();
		}

	/**
	 * Defaults to 500 ms; a negative configured value becomes 0.
	 */
	private long readMaxTimeMs()
		{
		ConfigSession cfg = ConfigSession.getInstance();
		long m = cfg.getIntProperty("experiment.maxScriptTimeMs", SCRIPT_MAX_TIME_MS);
		if(m < 0)
			m = 0;
		return(m);
		}

	@Override
	public void deserialize(ParBase par)
		{
		// Prefers the line-split form and falls back to the single "source" string.
		ParBase splitObj = par.get("split-source");
		if(splitObj != null)
			setSource(ParSequence.mergeLines(splitObj));
		else
			setSource(par.get("source").getString());		// old version, compatibility
		}

	@Override
	public ParBase serialize()
		{
		ParMap.Builder bld = new ParMap.Builder();
		// Always writes the line-split form.
		bld.put("split-source", ParSequence.createLines(source));
		return (bld.getMap());
		}

	/**
	 * Allows external code to check the script for syntax errors before the graph loop get to it. The
	 * purpose of that is that syntax errors should be shown to the user right away.
	 *
	 * @param src the source of the script to be validated.
	 * @return The compiled script if there are no syntax errors in the script.
	 * @throws ScriptException if the script has syntax errors.
	 */
	public CompiledScript validateScript(String src) throws ScriptException
		{
		ScriptExecutor exec = validator();
		// This sets src on a separate validating executor, not on the one getValue runs.
		try { exec.setSource(src); } catch(IOException ignore) {}
		return(exec.validateScript());
		}

	/** Creates the ScriptExecutor, if not yet done. The builds the set of variables injected
	 * on the script side as the script's "environment". Set to <code>null</code> to create an
	 * "empty" executor for validation purposes, no script bindings are available then.
	 *
	 * @param expSys the experiment system, or <code>null</code>.
	 * @param acc the accessory owning the script.
	 */
	private synchronized void createExecutor(ILiveExperiment expSys, IAccessory acc)
		{
		if(executor == null)
			{
			Map<String,Object> bindingsProps;
			String name;
			if(expSys == null)
				{
				IGroup group = null;
				name = "<unnamed>";
				bindingsProps = null;
				}
			else
				{
				IGroup group = expSys.getGroup();
				name = buildLogStr(group, acc);
				bindingsProps = new HashMap<>(8);
				bindingsProps.put("theServer", group.getServer());
				bindingsProps.put("theGroup", group);				// important: not IDevice!
				bindingsProps.put("theExperiment", expSys);
				bindingsProps.put("theLogger", logger);
				}
			executor = new ScriptExecutor(name, source, bindingsProps);
			}
		}

	/** Builds an "empty executor for validation purposes, no script bindings are available then.
	 *
	 * @return the validating executor.
	 */
	public ScriptExecutor validator()
		{
		return(new ScriptExecutor("<unnamed>", source, null));
		}


	/**
	 * Any failure returns ProtoConfig.EMPTY. Evaluation and compilation errors raise a watchdog
	 * event only when the message differs from the last one; a successful run clears it. expSys
	 * must be non-null once an error is reported.
	 */
	@Override
	public Object getValue(ILiveExperiment expSys, IAccessory acc, int timeSec, int duration)
		{
		Object result;
		createExecutor(expSys, acc);
		result = ProtoConfig.EMPTY;
		Map<String,Object> bindings = executor.getBindings();
		bindings.put("theAccessory", acc);
		// depending on script type, put or not "result" into the bindings
		if(isConfig() == false)
			bindings.put("result", result);
		try
			{
			result = executor.executeScriptSync(maxWaitTimeMs);
			lastError = null;
			}
		catch(InterruptedException ex)
			{
			logger.log(Level.SEVERE, "Interrupted", ex);
			// Restores the interrupt flag so callers up the stack still see it.
			Thread.currentThread().interrupt();
			}
		catch(ExecutionException ex)
			{
			Throwable cause = ex.getCause();
			String error;
			if(cause instanceof Exception)
				error = ScriptExecutor.getScriptError((Exception)cause);
			else
				error = ex.getMessage();
			if(!error.equals(lastError))
				{
				lastError = error;
				String msg = "Script evaluation error for " + executor.getName() + ": " + lastError;
				expSys.addEvent(WatchDogEventType.SEVERE, msg);
				}
			}
		catch(ScriptException ex)
			{
			if(!ex.getMessage().equals(lastError))
				{
				lastError = ScriptExecutor.getScriptError(ex);
				String msg = "Script compilation error for " + executor.getName() + ": " + lastError;
				expSys.addEvent(WatchDogEventType.SEVERE, msg);
				}
			}
		catch(TimeoutException ex)
			{
			String msg = "Script timed out for " + executor.getName();
			expSys.addEvent(WatchDogEventType.SEVERE, msg);
			}
		return(result);
		}

	private static String buildLogStr(IGroup group, IAccessory acc)
		{ return(group.getName() + ':' + acc.getKey()); }

	@Override
	public double getGraphValue(int timeSec, int duration)
		{ return(Double.NaN); }

	@Override
	public String getKey()
		{ return(KEY); }

	@Override
	public String getName()
		{ return("Script"); }

	@Override
	public String getDescription()
		{ return(getName()); }

	@Override
	public void setBound(boolean bound)
		{ /* on ne fait rien*/ }

	@Override
	public boolean isBound()
		{ return (false); }

	/**
	 * Sets the source. Also passes the source on to the ScriptExecutor, if one exists.
	 *
	 * @param file optional path to the file the source comes from
	 * @param src The script source
	 * @throws IOException If the executor rejects the source
	 */
	public void setSource(File file, String src) throws IOException
		{
		if(src == null)
			src = "";
		source = src;
		if(executor != null)
			executor.setSource(file, src);
		}

	/**
	 * Setter used by JAXB; the executor's IOException is dropped here.
	 */
	@XmlElement
	private void setSource(String src)
		{
		try { setSource(null, src); } catch(IOException ignore) {}
		}

	public String getSource()
		{ return(source); }

	@Override
	public boolean isConfig()
		{ return (false); }

	@Override
	public boolean isScripting()
		{ return (true); }

	/**
	 * other must be a ScriptPhase.
	 */
	@Override
	public void copyFrom(AbstractPhase<?> other)
		{
		setSource(((ScriptPhase)other).source);
		}

	@Override
	public double effectiveMin()
		{
		return(Double.NaN);
		}

	@Override
	public double effectiveMax()
		{
		return(Double.NaN);
		}

	}
