package psi.bioreactor.core.scripting;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.event.EventListenerList;

import psi.bioreactor.core.protocol.ScriptValueConverter;
import psi.bioreactor.core.utils.Utilities;

/**
 * Executes script synchronously or asynchronously. External values can be passed in, and returned back. For each
 * script executor some basic bindings are created, as well as a {@code loader} object. Additionally one can provide his
 * own initial set of variable bindings.
 */
public class ScriptExecutor implements Callable<Object> {

	/**
	 * Receives null on success or the unwrapped error, on the script thread.
	 */
	public static interface FinishedListener extends EventListener {
		public void notifyFinished(final ScriptException e);
	}

	
	/**
	 * Bound as "loader" so scripts can pull in other files; it caches modification times per
	 * canonical path.
	 */
	public class Loader {

		private Map<String,Long> loaded;

		Loader() {
		}

		private File resolveFile(final String file) {
			File f;
			final String last = ScriptExecutor.this.stack.peek();
			// A top entry of "<Unknown Source>" has no parent, and a null parent makes the path
			// resolve as given.
			if (last != null) {
				final File path = new File(last).getParentFile();
				f = new File(path, file);
			}
			else {
				f = new File(file);
			}
			return f;
		}

		/**
		 * Loads a script file, file needs to be given with the path relative to the file currently loading in the dependency stack
		 * of load instructions.
		 * The file is read from the disc and always loaded. The modification time is recorded and can be used with the
		 * {@link #load(String)} method.
		 * @param file the file path to load, see above.
		 * @throws ScriptException when script cannot be evaluated
		 * @throws IOException on I/O errors
		 */
		public void reload(final String file) throws ScriptException, IOException {
			final File f = resolveFile(file);
			final String canon = f.getCanonicalPath();
			final long fileModif = f.lastModified();
			load(f, canon, fileModif);
		}

		/**
		 * Loads a script file, file needs to be given with the path relative to the file currently loading in the dependency stack
		 * of load instructions.
		 * The file is read from the disc only when it was not loaded yet with this loader class instance, or modification date since
		 * last {@link #load(String)} call is newer.
		 * @param file the file path to load, see above.
		 * @throws ScriptException when script cannot be evaluated
		 * @throws IOException on I/O errors
		 */
		public void load(final String file) throws ScriptException, IOException {
			final File f = resolveFile(file);
			final String canon = f.getCanonicalPath();
			final long fileModif = f.lastModified();
			boolean load = true;
			if (this.loaded != null) {
				final Long storedModif = this.loaded.get(canon);
				// Loads again only when the file is newer than at its last load, so two paths to
				// the same file share one entry.
				if ((storedModif != null) && (storedModif >= fileModif)) {
					load = false;
				}
			}
			if (load) {
				load(f, canon, fileModif);
			}
		}

		private void load(final File f, final String canon, final long fileModif) throws ScriptException, IOException {
			try (Reader reader = new FileReader(f)) {
				if (ScriptExecutor.this.engine != null) {
					// Pushed so nested loads resolve relative to this file and errors name it.
					ScriptExecutor.this.stack.push(canon);
					try {
						ScriptExecutor.this.engine.eval(reader);
					}
					catch (final ScriptException e) {
						final ScriptException ee = new ScriptException(e.getMessage(), ScriptExecutor.this.stack.peek(), e.getLineNumber(), e.getColumnNumber());
						ee.initCause(e);
						throw ee;
					}
					finally {
						ScriptExecutor.this.stack.pop();
					}
					if (this.loaded == null) {
						this.loaded = new HashMap<>(6);
					}
					// Recorded only after a successful eval, so a failed file is loaded again next
					// time.
					this.loaded.put(canon, fileModif);
				}
			}
		}

		/**
		 * Clear internal data base of already loaded files.
		 */
		public void clear() {
			if (this.loaded != null) {
				this.loaded.clear();
			}
		}
	}

	private static final Logger logger = Logger.getLogger(ScriptExecutor.class.getName());

	private static final String IMPORTS_LANG = "importPackage(java.lang);";
	private static final String IMPORTS_UTIL = "importPackage(java.util);";
	/**
	 * The try/catch lets scripts run even where this compatibility file cannot be loaded.
	 */
	private static final String COMPAT = "try { load(\"nashorn:mozilla_compat.js\"); } catch(e) { };";
	public static final String RESULT = "result";
	private static final String UNKNOWN_SOURCE = "<Unknown Source>";

	private File rootFile;
	private final String name;
	private String source;
	private final Map<String,Object> bindingsProps;
	private ScriptEngine engine;
	private CompiledScript script;
	private ExecutorService threadPool;
	private Future<?> future;
	private EventListenerList finishedListeners;
	private final Stack<String> stack;

	/**
	 * Creates a new ScriptExecutor with given name, source and default JSR-223/Nashorn global bindings (variables).
	 *
	 * @param name
	 *            name of script, for log messages
	 * @param source
	 *            optional source to evaluate
	 * @param bindingsProps
	 *            optional bindings properties (table with name/value pairs)
	 */
	public ScriptExecutor(final String name, final String source, final Map<String,Object> bindingsProps) {
		// The bindings map is kept, not copied, so putBinding also writes into the caller's map.
		this.name = name;
		this.source = source;
		this.stack = new Stack<>();
		// As setSource: the bottom names the source, here one without a file.
		this.stack.push(UNKNOWN_SOURCE);
		if (bindingsProps != null) {
			this.bindingsProps = bindingsProps;
		}
		else {
			this.bindingsProps = new HashMap<>();
		}
	}

	public File getFile() {
		return this.rootFile;
	}

	public void setSource(final String sourceP) throws IOException {
		this.source = sourceP;
		// Dropping the compiled script makes the next start recompile and clear the loader's
		// cache.
		this.script = null;
		this.stack.clear();
		// The stack bottom names the root file, so relative loads and error locations refer to it.
		if (this.rootFile != null) {
			this.stack.push(this.rootFile.getCanonicalPath());
		}
		else {
			this.stack.push(UNKNOWN_SOURCE);
		}
	}

	public void setSource(final File file, final String sourceP) throws IOException {
		this.rootFile = file;
		final String src;
		if ((sourceP == null) && (file != null)) {
			src = Utilities.readFile(file);
		}
		else {
			src = sourceP;
		}
		setSource(src);
	}

	public void putBinding(final String key, final Object value) {
		this.bindingsProps.put(key, value);
		if (this.engine != null) {
			// Applies at once to an engine that already exists, not only on its next creation.
			this.engine.getContext().setAttribute(key, value, ScriptContext.ENGINE_SCOPE);
		}
	}

	/**
	 * Runs the script synchronously. If the maximum wait time is zero, the method will wait any time to the script to
	 * finish.
	 *
	 * @throws InterruptedException
	 *             when interrupted
	 * @throws ScriptException
	 *             when script error
	 * @throws TimeoutException
	 *             when <code>maxWaitTimeMs</code> is positive and script does not end in time
	 * @throws ExecutionException
	 *             when script thread had problem
	 * @return value of <code>result</code> script object or <code>null</code>
	 */
	public Object executeScriptSync(final long maxWaitTimeMs)
	  throws InterruptedException, ScriptException, ExecutionException, TimeoutException {
		// Zero means wait without limit.
		if (maxWaitTimeMs < 0) {
			throw new IllegalArgumentException("maxWaitTimeMs < 0");
		}
		startScript();
		return waitScriptResult(maxWaitTimeMs);
	}

	/**
	 * Runs the script asynchronously.
	 *
	 * @throws ScriptException
	 *             when compilation error
	 */
	public void executeScriptAsync() throws ScriptException {
		startScript();
	}

	private void startScript() throws ScriptException {
		Loader loader = null;
		// The engine and its bindings are created on the first start only and reused afterwards.
		if (this.engine == null) {
			final ScriptEngineManager manager = new ScriptEngineManager();
			this.engine = manager.getEngineByName("javascript");
			final Bindings bindings = this.engine.getBindings(ScriptContext.ENGINE_SCOPE);
			if (this.bindingsProps != null) {
				bindings.putAll(this.bindingsProps);
			}
			// Defaults are added only when the caller did not bind the same names.
			if (!bindings.containsKey("theLogger")) {
				bindings.put("theLogger", logger);
			}
			if (!bindings.containsKey("stdout")) {
				bindings.put("stdout", System.out);
			}
			if (!bindings.containsKey("stderr")) {
				bindings.put("stderr", System.err);
			}
			if (!bindings.containsKey("loader")) {
				loader = new Loader();
				bindings.put("loader", loader);
			}
			this.engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
			// Forces compilation with the new engine.
			this.script = null;
		}
		else {
			final Bindings bindings = this.engine.getBindings(ScriptContext.ENGINE_SCOPE);
			loader = (Loader)bindings.get("loader");
		}
		if (this.script == null) {
			if (loader != null) {
				loader.clear();
			}
			try {
				createCompiledScript();
			}
			catch (final ScriptException e) {
				logger.severe("Cannot compile the script for " + this.name + ": " + e.getMessage());
				throw new ScriptException(e.getMessage(), this.stack.peek(), e.getLineNumber(), e.getColumnNumber());
			}
		}
		synchronized (ScriptExecutor.class) {
			if (this.threadPool == null) {
				// Daemon threads, so an unfinished script does not keep the JVM alive.
				this.threadPool = Executors.newCachedThreadPool((final Runnable run) -> {
					final Thread t = new Thread(run, "script");
					t.setDaemon(true);
					t.setPriority(t.getPriority() + 1);
					return t;
				});
			}
		}
		// Runs call() on the pool; the result is read back through this future.
		this.future = this.threadPool.submit(this);
	}

	private Object waitScriptResult(final long maxWaitTimeMs)
	  throws InterruptedException, ScriptException, ExecutionException, TimeoutException, CancellationException {
		if (maxWaitTimeMs < 0) {
			throw new IllegalArgumentException("maxWaitTimeMs < 0");
		}
		long t = 0;
		if (logger.isLoggable(Level.FINE)) {
			t = System.currentTimeMillis();
		}
		Object result;
		try {
			// A positive limit uses a timed wait; zero waits until the script ends.
			if (maxWaitTimeMs > 0) {
				result = this.future.get(maxWaitTimeMs, TimeUnit.MILLISECONDS);
			}
			else {
				result = this.future.get();
			}
		}
		catch (final InterruptedException e) {
			logger.severe("Interrupted while waiting for script " + this.name);
			throw e;
		}
		catch (final ExecutionException e) {
			final Throwable cause = e.getCause();
			final String error;
			if (cause instanceof Exception) {
				error = ScriptExecutor.getScriptError((Exception)cause);
			}
			else {
				error = e.getMessage();
			}
			final String msg = "Script evaluation error for " + this.name + ": " + error;
			logger.warning(msg);
			// Logged with the unwrapped script message but rethrown unchanged.
			throw e;
		}
		catch (final TimeoutException e) {
			logger.severe("Script did not finished in time for " + this.name);
			// Interrupts the script thread so a timed-out script does not keep running.
			this.future.cancel(true);
			throw e;
		}
		catch (final CancellationException e) {
			logger.severe("Script was cancelled for " + this.name);
			throw e;
		}
		finally {
			if (((maxWaitTimeMs >= 0)) && logger.isLoggable(Level.FINE)) {
				logger.fine("Script time for " + this.name + ": " + (System.currentTimeMillis() - t));
			}
		}
		return convertReturnValue(result);
	}

	private Object convertReturnValue(final Object result)
	  throws ScriptException {
		try {
			final Object v = ScriptValueConverter.convert(result);
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Script return value for " + this.name + ": " + v);
			}
			return v;
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
		  | SecurityException e) {
			logger.severe("Script value conversion error for " + this.name + ": " + e.getMessage());
			throw new ScriptException(e);
		}
	}

	public void stopScript() {
		if (this.future != null) {
			this.future.cancel(true);
		}
	}

	/**
	 * Do not call directly! Asynchronous script execution and also result retrieval depend on this method being called
	 * from a thread pool.
	 */
	@Override
	public Object call() throws ScriptException {
		try {
			// Without a compiled script, the raw source is evaluated without adjustSource's
			// prelude.
			if (this.script != null) {
				this.script.eval();
			}
			else {
				this.engine.eval(this.source);
			}
		}
		catch (ScriptException | RuntimeException e) {
			final ScriptException ee = unwrapException(null, e);
			notifyFinished(ee);
			throw ee;
		}
		// The script's answer is whatever it left in the engine-scope variable "result".
		final Object obj = this.engine.getContext().getAttribute(RESULT, ScriptContext.ENGINE_SCOPE);
		// Listeners run on the script thread before the future completes.
		notifyFinished(null);
		return obj;
	}

	public void addFinishedListener(final FinishedListener listener) {
		if (this.finishedListeners == null) {
			this.finishedListeners = new EventListenerList();
		}
		this.finishedListeners.add(FinishedListener.class, listener);
	}

	public void removeinishedListener(final FinishedListener listener) {
		if (this.finishedListeners == null) {
			return;
		}
		this.finishedListeners.remove(FinishedListener.class, listener);
	}

	private void notifyFinished(final ScriptException e) {
		if (this.finishedListeners != null) {
			for (final FinishedListener listener : this.finishedListeners.getListeners(FinishedListener.class)) {
				listener.notifyFinished(e);
			}
		}
	}

	/**
	 * Validates the source for compilation problems.
	 *
	 * @throws ScriptException
	 *             on script error
	 * @return the compiled script or <code>null</code> if compilation not supported
	 */
	public CompiledScript validateScript() throws ScriptException {
		if (this.source == null) {
			throw new IllegalArgumentException("Source not set");
		}
		// Compiles on a fresh engine, so this executor's engine and bindings stay untouched.
		final ScriptEngineManager manager = new ScriptEngineManager();
		final ScriptEngine engin = manager.getEngineByName("javascript");
		if (engin instanceof Compilable) {
			final Compilable compilable = (Compilable)engin;
			try {
				return compilable.compile(this.source);
			}
			catch (final ScriptException e) {
				final String file = this.stack.peek();
				throw unwrapException(file, e);
			}
		}
		return null;
	}

	private CompiledScript createCompiledScript(final String src) throws ScriptException {
		if (src == null) {
			throw new ScriptException("null");
		}
		if (this.engine == null) {
			final ScriptEngineManager manager = new ScriptEngineManager();
			this.engine = manager.getEngineByName("javascript");
		}
		if (this.engine instanceof Compilable) {
			final Compilable compilable = (Compilable)this.engine;
			return compilable.compile(src);
		}
		return null;
	}

	private void createCompiledScript() throws ScriptException {
		final String src = adjustSource(this.source);
		this.script = createCompiledScript(src);
	}

	/**
	 * Prepends only the statements the source does not already contain, e.g. "x=1" gets all three
	 * in front, while null or empty input comes back unchanged. They go on the script's first line,
	 * so that the engine reports the script's errors at the lines where they are.
	 */
	public static String adjustSource(final String src) {
		if ((src == null) || src.isEmpty()) {
			return src;
		}
		final StringBuilder bld = new StringBuilder(src.length());
		if (!src.contains(COMPAT)) {
			bld.append(COMPAT);
		}
		if (!src.contains(IMPORTS_LANG)) {
			bld.append(IMPORTS_LANG);
		}
		if (!src.contains(IMPORTS_UTIL)) {
			bld.append(IMPORTS_UTIL);
		}
		bld.append(src);
		return bld.toString();
	}

	public static String getScriptError(final Exception e) {
		final ScriptException ee = unwrapException(null, e);
		return ee.getMessage();
	}

	/**
	 * Reports the deepest cause, since the useful message sits at the root of the chain.
	 */
	public static ScriptException unwrapException(final String file, final Exception e) {
		Throwable ret = e;
		for (Throwable cause = e; cause != null; cause = cause.getCause()) {
			ret = cause;
		}
		if (ret instanceof ScriptException) {
			return (ScriptException)ret;
		}
		else if (ret instanceof RuntimeException) {
			// The position is read reflectively from methods the engine's exception may have; any
			// that are missing leave -1.
			int line = -1;
			int col = -1;
			String details = null;
			final Class<?> clz = ret.getClass();
			try {
				final Method mLine = clz.getMethod("lineNumber");
				line = (int)mLine.invoke(ret);
			}
			catch (final Exception e1) {
			}
			try {
				final Method mCol = clz.getMethod("columnNumber");
				col = (int)mCol.invoke(ret);
			}
			catch (final Exception e1) {
			}
			try {
				final Method mDetails = clz.getMethod("details");
				details = (String)mDetails.invoke(ret);
			}
			catch (final Exception ex) {
				// Falls back to the outer exception's message.
				details = e.getMessage();
			}
			String f = file;
			if (file == null) {
				if (e instanceof ScriptException) {
					f = ((ScriptException)e).getFileName();
				}
				else {
					f = "<unknown>";
				}
			}
			return new ScriptException(details, f, line, col);
		}
		else if (e instanceof ScriptException) {
			return (ScriptException)e;
		}
		else {
			return new ScriptException(e);
		}
	}

	public Map<String,Object> getBindings() {
		// Before the first start this is the initial map; afterwards it is the live engine scope.
		if (this.engine == null) {
			return this.bindingsProps;
		}
		return this.engine.getBindings(ScriptContext.ENGINE_SCOPE);
	}

	public String getName() {
		return this.name;
	}

}
