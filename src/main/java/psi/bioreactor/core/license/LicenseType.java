/*
 * License tiers; NONE is the default before any license is read.
 */
package psi.bioreactor.core.license;

public enum LicenseType {

    NONE(),

    BASIC(),

    ADVANCED(),

    MC_BASIC(),

    MC_ADVANCED(),;

}
