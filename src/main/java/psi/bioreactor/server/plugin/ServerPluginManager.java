package psi.bioreactor.server.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.plugin.PluginManager;
import psi.bioreactor.server.Server;

/**
 * Provides server device plugin management with loading and finding plugins by their key.
 * This class contains a singleton instance of itself to be used.
 * 
 */
public class ServerPluginManager extends PluginManager<ServerPlugin> {

    private static final Logger logger = Logger.getLogger(ServerPluginManager.class.getName());

    /**
     * Returns the global instance of the Plugin manager.
     *
     * @return server plugin manager
     */
    public static ServerPluginManager getInstance() {
        if (instance == null) {
            instance = new ServerPluginManager();
        }
        return (ServerPluginManager) instance;
    }

    private ServerPluginManager() {
    }

    @Override
    protected void logEvent(Level level, String message) {
        if (Server.getInstance() != null) {
            Server.logEvent(level, "Server plugin", message);
        } else {
            logger.info("Server plugin: " + message);
        }
    }

    @Override
    protected Collection<ServiceLoader<ServerPlugin>> createServiceLoaders() {
        List<ServiceLoader<ServerPlugin>> ldrList = new ArrayList<>();
        addDefaultServiceLoaders(ldrList, ServerPlugin.class);
        return ldrList;
    }

}
