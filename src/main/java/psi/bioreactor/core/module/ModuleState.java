/*
 * Lifecycle states that a Module reports through its state() method.
 */
package psi.bioreactor.core.module;

public enum ModuleState {
    CREATED,
    START_PENDING,
    AUTH_PENDING,
    STARTED,
    STOP_PENDING,
    STOPPED,
    DESTROYED,
    UNKNOWN;
}
