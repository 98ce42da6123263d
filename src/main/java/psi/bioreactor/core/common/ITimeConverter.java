/*
 * Converts a millisecond timestamp within a context, as CommonFilter.convertTimes uses it.
 */
package psi.bioreactor.core.common;

public interface ITimeConverter {
    public long convertTime(Object contextId, long timeRunTimeMs);
}
