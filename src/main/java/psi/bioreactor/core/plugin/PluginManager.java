/*
 * Finds Plugin implementations through ServiceLoader and keeps them in one list sorted by
 * descending priority. Subclasses supply the loaders. addDefaultServiceLoaders adds the built-in
 * class loader and then one over files found under the configured plugins directory. loadPlugins
 * rebuilds the list from those loaders, and addPlugin later adds plugins from a single file.
 * Plugins are deduplicated by name, so the first loader that offers a name wins. The list stays
 * null until loadPlugins or addPlugin has run.
 */
package psi.bioreactor.core.plugin;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.config.ConfigSession;

public abstract class PluginManager<T extends Plugin> {
    private static final Logger logger = Logger.getLogger(PluginManager.class.getName());

    /**
     * Nothing in this class assigns the field, so getInstance returns null until a subclass sets
     * it.
     */
    protected static PluginManager<?> instance;
    public static PluginManager<?> getInstance() {
        return instance;
    }
    private List<T> plugins;
    /**
     * Read from ConfigSession when the manager is constructed, with plugins/ as the default; the
     * value may hold several entries separated by the platform path separator.
     */
    private final String pluginsDirStr = ConfigSession.getInstance().getProperty("plugins.dir", "plugins/");
    
    protected PluginManager() {}
    
    public String getPluginsDir() {
        return pluginsDirStr;
    }
    
    public Collection<T> plugins() {
        return plugins;
    }
    
    /**
     * A null version matches any version; the first match in the sorted list, which is the
     * highest-priority one, is returned, and null is returned when nothing matches.
     */
    public T getPlugin(String name, String version) {
        for (T plugin : plugins()) {
            if(name.equals(plugin.getName()) && (version == null || version.equals(plugin.getVersion()))) {
                return plugin;
            }
        }
        return null;
    }

    public synchronized void loadPlugins() {
        logger.info("Loading plugins...");
        Collection<ServiceLoader<T>> ldrList = createServiceLoaders();
        plugins = new ArrayList<>();

        for (ServiceLoader<T> ldr : ldrList) {
            addPluginsFromLoader(ldr);
        }

        sort();

        logger.info("Plugins count: " + plugins.size());
    }
    
    protected abstract void logEvent(Level level, String message);

    /**
     * Iterating the ServiceLoader instantiates each provider; the returned count of newly added
     * plugins tells addPlugin whether to sort or to close its class loader.
     */
    private int addPluginsFromLoader(ServiceLoader<T> ldr) {
        int i = 0;
        for (T plugin : ldr) {
            if(!plugins.contains(plugin)) {
                logEvent(Level.INFO, "Plugin loaded: " + plugin.getName());
                plugins.add(plugin);
                i++;
            } else {
                if(logger.isLoggable(Level.FINE)) {
                    logger.fine("Plugin already loaded: " + plugin.getName());
                }
            }
        }
        return i;
    }

    public void sort() {
        // Collections.sort is stable, so plugins with equal priority keep the order in which they
        // were loaded.
        Collections.sort(plugins);
    }

    public synchronized void addPlugin(File file, Class<T> clazz) {
        logger.info("Loading plugins from file " + file.getName());
        
        logger.info("Searching plugins in " + file.getName());
        URLClassLoader ucl = createFsClassLoader(file.getAbsolutePath());
        if(ucl == null) return;
        
        ServiceLoader<T> ldr = ServiceLoader.load(clazz, ucl);
        
        if(plugins == null) {
            plugins = new ArrayList<>();
        }
        int i = addPluginsFromLoader(ldr);
        // The class loader stays open when plugins came from it, because their classes were
        // defined by it; when none were added, it is closed.
        if(i > 0) {
            sort();
        } else {
            try {
                ucl.close();
            } catch (IOException e) {
                logger.log(Level.WARNING, "", e);
            }
        }
        
        logger.info("Loaded/total plugins count: " + i + "/" + plugins.size());
    }
    
    protected abstract Collection<ServiceLoader<T>> createServiceLoaders();
    
    protected final void addDefaultServiceLoaders(List<ServiceLoader<T>> ldrList, Class<T> clazz) {
        logger.info("Adding built-in plugins loader");
        ClassLoader cl = PluginManager.class.getClassLoader();
        ldrList.add(ServiceLoader.load(clazz, cl));
        
        // An empty plugins.dir setting leaves only the built-in loader, which is added first so
        // that classpath plugins win name clashes.
        if(!pluginsDirStr.isEmpty()) {
            logger.info("Searching plugins in " + pluginsDirStr);
            URLClassLoader ucl = createFsClassLoader(pluginsDirStr);
            if(ucl != null) {
                ldrList.add(ServiceLoader.load(clazz, ucl));
            }
        }
    }
    
    protected URLClassLoader createFsClassLoader(String pluginsDirStrP) {
        FileFilter filter = file -> file.getName().toLowerCase().endsWith(".jar");

        // Entries are directories of jars, "classes" directories or single files
        String[] pluginDirs = pluginsDirStrP.split(File.pathSeparator);
        // For the entries plugins/ and extra/classes, the first gives only the .jar files directly
        // inside plugins/, in any letter case, and the second is added as a directory; a plain
        // file is added whatever its extension, and missing paths are skipped.
        List<File> pluginList = new ArrayList<>();
        for (String pluginEntry : pluginDirs) {
            File pluginRes = new File(pluginEntry.trim());
            if (pluginRes.isDirectory()) {
                if("classes".equals(pluginRes.getName())) {
                    pluginList.add(pluginRes.getAbsoluteFile());
                } else {
                    File[] pluginsFileList = pluginRes.listFiles(filter);
                    if (pluginsFileList != null) {
                        pluginList.addAll(Arrays.asList(pluginsFileList));
                    }
                }
            } else if (pluginRes.isFile()) {
                pluginList.add(pluginRes);
            }
        }

        URL[] urls = new URL[pluginList.size()];
        int count = 0;
        for (File plugSource : pluginList) {
            try {
                urls[count++] = plugSource.toURI().toURL();
            } catch (MalformedURLException e) {
                logger.log(Level.SEVERE, "", e);
            }
        }

        // The thread context class loader is the parent, so plugin classes resolve the classes it
        // can see through it first.
        return URLClassLoader.newInstance(urls, Thread.currentThread().getContextClassLoader());
    }
}
