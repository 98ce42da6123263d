/*
 * Groups modules under their keys in registration order and acts as one module: startup runs in
 * that order, shutdown runs in reverse, and state combines the members' states. Every access locks
 * the map itself, and iteratorSync returns that same lock so callers can hold it while walking
 * modules() or iterator().
 */
package psi.bioreactor.core.module;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ListIterator;

/**
 * Container for group of modules. 
 * @param <T> Module class type
 * @see Module
 */
public class ModuleContainer<T extends Module> implements Module, Iterable<T>{
    /**
     * Insertion order sets the startup and shutdown order; adding a module under an existing key
     * replaces that module but keeps its original position.
     */
    private final LinkedHashMap<String, T> modules = new LinkedHashMap<>();

    @SafeVarargs
    public ModuleContainer(T... modulesArr) {
        for (T m : modulesArr) {
            modules.put(m.getKey(), m);
        }
    }
    
    /**
     * Add module tracked to this container.
     * @param module module to add
     */
    public void add(T module) {
        synchronized (modules) {
            modules.put(module.getKey(), module);
        }
    }
    
    /**
     * Get module with the key. 
     * @param key Module key  
     * @return Module instance.
     */
    public T get(String key) {
        synchronized (modules) {
            return modules.get(key);
        }
    }
    
    /**
     * Remove all modules from this container.
     */
    public void removeAll() {
        synchronized (modules) {
            modules.clear();
        }
    }
    
    @Override
    public void startup() throws ModuleException {
        // Every module is started even after one fails; only the first ModuleException is rethrown
        // after the loop, and later ones are dropped.
        ModuleException modEx = null;
        synchronized(modules) {
            for (T module : modules.values()) {
                try {
                    module.startup();
                } catch(ModuleException e) {
                    if (modEx == null) {
                        modEx = e;
                    }
                }
            }
        }
        if(modEx != null) throw modEx;
    }

    @Override
    public void shutdown() throws ModuleException {
        ModuleException modEx = null;
        // Copying the values into a list allows backward iteration with a ListIterator placed past
        // the last element; failures are collected the same way as in startup.
        synchronized (modules) {
            // Shut down in reverse order of registration
            ListIterator<T> it = new ArrayList<>(modules.values()).listIterator(modules.size());
            while (it.hasPrevious()) {
                final T module = it.previous();
                try {
                    module.shutdown();
                } catch (ModuleException ex) {
                    if (modEx == null) {
                        modEx = ex;
                    }
                }
            }
        }
        if (modEx != null) {
            throw modEx;
        }
    }

    @Override
    public String getKey() {
        return "module-container";
    }

    @Override
    public ModuleState state() {
        // A STOPPED member decides the result at once; otherwise STOP_PENDING beats START_PENDING,
        // and other states leave the result at STARTED, so an empty container reports STARTED
        // while STARTED plus START_PENDING reports START_PENDING.
        ModuleState ret = ModuleState.STARTED;
        synchronized (modules) {
            for (Module module : modules.values()) {
                ModuleState st = module.state();
                if(st == ModuleState.STOPPED) return ModuleState.STOPPED;
                if(st == ModuleState.STOP_PENDING) ret = ModuleState.STOP_PENDING;
                if(st == ModuleState.START_PENDING && ret != ModuleState.STOP_PENDING) ret = ModuleState.START_PENDING;
            }

            return ret;
        }
    }
    
    /**
     * Modules contained in this container.
     * @return Collection contains instance of modules.
     */
    public Collection<T> modules() {
        synchronized (modules) {
            // The returned collection is a live view of the map and the lock ends at the return,
            // so callers that iterate it should synchronize on iteratorSync().
            return modules.values();
        }
    }

    public T remove(String key) {
        synchronized (modules) {
            return modules.remove(key);
        }
    }
    
    public boolean contains(String key) {
        synchronized (modules) {
            return modules.containsKey(key);
        }
    }
    
    public int size() {
        synchronized (modules) {
            return modules.size();
        }
    }
    
    public Object iteratorSync() {
        return modules;
    }
    
    @Override
    public String toString() {
        synchronized(modules) {
            return modules.keySet().toString();
        }
    }
    
    @Override
    public Iterator<T> iterator() {
        synchronized (modules) {
            // Like modules(), this iterator walks the live map after the lock has been released.
            return modules.values().iterator();
        }
    }
}
