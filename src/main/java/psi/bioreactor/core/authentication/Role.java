package psi.bioreactor.core.authentication;

/**
 * User roles, the most privileged first: a lower ordinal means more privilege (PersonBase.hasAccess).
 */
public enum Role {
    DEVELOPER, ADMIN, WRITER, READER
}
