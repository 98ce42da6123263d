package psi.bioreactor.core.protocol;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Logger;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Converts javascript object to java object.
 * The main reason of this converter is platform-dependent.
 * JavaScript is supported through Java bundle and java machine differ from
 * various operating system. So JavaScript class can be very different on
 * different platforms and just unit doesn't run on every platform.
 * This class solves the problem of JavaScript support on various platform
 * using reflection only.
 */
public final class ScriptValueConverter {

    private final static Logger logger
            = Logger.getLogger(ScriptValueConverter.class.getName());
    private static boolean initialized = false;
    private static Class<?> WRAPPER_CLASS = null;
    private static Class<?> NATIVE_ARRAY_CLASS = null;
    private static Class<?> SCRIPTABLE_CLASS = null;

    private ScriptValueConverter() {
    }

    /**
     * Resolves the Rhino classes once; later calls return at once. A class that fails to load
     * leaves its field null and initialized is still set, so loading is never retried and convert
     * then returns such values unchanged.
     */
    private static synchronized void initialize() {
        if (initialized) {
            return;
        }
        String operatingSystem = System.getProperty("os.name");
        try {
            // Windows uses the "internal" package names; every other os.name uses the plain
            // package.
            if (operatingSystem.startsWith("Windows")) {
                WRAPPER_CLASS
                        = Class.forName("sun.org.mozilla.javascript.internal.Wrapper");
                NATIVE_ARRAY_CLASS
                        = Class.forName(
                                "sun.org.mozilla.javascript.internal.NativeArray");
                SCRIPTABLE_CLASS
                        = Class.forName(
                                "sun.org.mozilla.javascript.internal.Scriptable");
            } else {
                WRAPPER_CLASS
                        = Class.forName("sun.org.mozilla.javascript.Wrapper");
                NATIVE_ARRAY_CLASS
                        = Class.forName("sun.org.mozilla.javascript.NativeArray");
                SCRIPTABLE_CLASS
                        = Class.forName("sun.org.mozilla.javascript.Scriptable");
            }
        } catch (NoClassDefFoundError | Exception e) {
            logger.severe("JS wrapper: " + e);
        }

        initialized = true;
    }

    /**
     * Returns null for null, the unwrapped Java object for a Wrapper, an Object[] for a
     * NativeArray or a Nashorn array, and the argument itself otherwise. Reflection errors are logged and rethrown.
     */
    public static Object convert(Object ret) throws IllegalAccessException,
            IllegalArgumentException,
            InvocationTargetException,
            NoSuchMethodException,
            SecurityException {
        if (ret == null) {
            return null;
        }
        initialize();

        // Wrapper is checked before NativeArray, so a value that is both is unwrapped, not copied
        // into an array.
        if (WRAPPER_CLASS != null && WRAPPER_CLASS.isInstance(ret)) {
            try {
                Method m = WRAPPER_CLASS.getMethod("unwrap");
                return m.invoke(ret);
            } catch (IllegalAccessException
                    | IllegalArgumentException
                    | InvocationTargetException
                    | NoSuchMethodException
                    | SecurityException e) {
                logger.severe("Error unwrapping javascript object: " + e);
                throw e;
            }
        } else if (SCRIPTABLE_CLASS != null
                && NATIVE_ARRAY_CLASS != null
                && NATIVE_ARRAY_CLASS.isInstance(ret)) {
            try {
                Class<?> retClass = ret.getClass();
                Method getLength = retClass.getMethod("getLength");
                Long length = (Long) getLength.invoke(ret);
                // The array size comes from getLength. Each id is cast to Integer and used as an
                // index into it. Indices missing from getIds stay null.
                Object[] arr = new Object[length.intValue()];
                Method getIds = retClass.getMethod("getIds");
                Object[] ids = (Object[]) getIds.invoke(ret);
                // get(int, Scriptable) is looked up with the loaded Scriptable type, which is why
                // SCRIPTABLE_CLASS must be non-null; null is passed as its second argument.
                Method get
                        = retClass.getMethod("get", int.class, SCRIPTABLE_CLASS);
                for (Object val : ids) {
                    int index = (Integer) val;
                    arr[index] = get.invoke(ret, index, null);
                }
                return arr;
            } catch (IllegalAccessException
                    | IllegalArgumentException
                    | InvocationTargetException
                    | NoSuchMethodException
                    | SecurityException e) {
                logger.severe("Error unwrapping javascript object: " + e);
                throw e;
            }
        } else if (ret instanceof ScriptObjectMirror && ((ScriptObjectMirror) ret).isArray()) {
            // Nashorn hands a script's array over as a mirror
            return ((ScriptObjectMirror) ret).to(Object[].class);
        } else {
            return ret;
        }
    }

}
