/*
 * Loads a Java properties file and serves its values as strings or as parsed doubles, ints and
 * booleans, each with a default for missing names. open must run before any getter, because
 * configProps stays null until then. The getters synchronize on the Config instance, and keys() of
 * the loaded Properties is overridden to enumerate in descending order.
 */
package psi.bioreactor.core.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import psi.bioreactor.core.utils.NumberParser;

public class Config {
    private static final Logger logger = Logger.getLogger(Config.class.getName());

    public static final int DEFAULT_THREAD_SLEEP = 500;

    protected Properties configProps;
    private final String fileName;

    public Config(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void open(boolean forceExists) throws IOException {

        File configFile = new File(fileName);
        // keys() returns keys in descending string order, e.g. b, a.c, a. The cast assumes every
        // key is a String, which holds for keys read by load.
        configProps = new Properties() {
            @Override
            public synchronized Enumeration<Object> keys() {
                TreeSet<Object> set = new TreeSet<>(
                    (o1, o2) -> -1 * ((String) o1).compareTo((String) o2)
                );
                set.addAll(super.keySet());
                return Collections.enumeration(set);
            }
        };
        // A missing file leaves an empty Properties, so every getter returns its default. When
        // forceExists is set, a missing file throws FileNotFoundException instead.
        if (configFile.exists()) {
            try (FileInputStream fs = new FileInputStream(configFile);){
                configProps.load(fs);
            }
            logger.info("Config file opened: " + fileName + " propCount=" + configProps.size());
        } else {
            if (forceExists) {
                throw new FileNotFoundException(fileName);
            }
            logger.info("Config file does not exists: " + fileName);
        }
    }

    public synchronized Set<String> propertyNames() {
        return configProps.stringPropertyNames();
    }

    public synchronized boolean hasProperty(String name) {
        return configProps.containsKey(name);
    }

    public synchronized String getProperty(String name, String defaultValue){
        return configProps.getProperty(name, defaultValue);
    }

    public synchronized double getDoubleProperty(String name, double defaultValue) {
        if (hasProperty(name))
            return NumberParser.parseDoubleEnUs( configProps.getProperty(name));
        return defaultValue;
    }

    /**
     * A present but non-numeric value throws NumberFormatException instead of returning the
     * default.
     */
    public synchronized int getIntProperty(String name, int defaultValue) {
        if (hasProperty(name))
            return Integer.parseInt( configProps.getProperty(name));
        return defaultValue;
    }

    /**
     * Any text other than "true", in any letter case, gives false, not the default.
     */
    public synchronized boolean getBoolProperty(String name, boolean defaultValue) {
        if (hasProperty(name))
            return Boolean.parseBoolean(configProps.getProperty(name));
        return defaultValue;
    }

}
