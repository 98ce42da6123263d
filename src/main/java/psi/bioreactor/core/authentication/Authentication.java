/*
 * Declares how incoming messages are authenticated and how persons are looked up and managed. A
 * person is found by a connection key, an id or a login, and the built-in accounts have fixed
 * logins.
 */
package psi.bioreactor.core.authentication;

import psi.bioreactor.core.communication.message.IncomingMessage;

public interface Authentication {
	
	/**
	 * The two checked failures that authenticate can raise: one when the identity cannot be
	 * confirmed, the other when it lacks permission.
	 */
	public static class AuthenticationException extends Exception {}
	public static class AuthorizationException extends Exception {}

	String SYSTEM_USER_LOGIN = "system";
	String SHUTDOWN_USER_LOGIN = "shutdown";
    String SHUTDOWN_USER_PWD = "<SHUTDOWN_PASSWORD>";
    String ADMIN_USER_LOGIN = "admin";
    String ADMIN_USER_PWD = "<ADMIN_PASSWORD>";
    String BR_USER_LOGIN = "bio-reactor";
    String BR_USER_PWD = "<BR_PASSWORD>";
    String GUEST_USER_LOGIN = "guest";
    String GUEST_USER_PWD = "<GUEST_PASSWORD>";

    /**
     * Raises either exception when the message's sender cannot be confirmed or is not permitted.
     */
    void authenticate(IncomingMessage incoming) throws AuthenticationException, AuthorizationException;

    void sendResponse(IncomingMessage incoming, String[] responseData, Exception ex);

    /**
     * onOpen and onClose take the same connection key that getPerson and setPassword use.
     */
    void onClose(Object key);
    void onOpen(Object key);

    PersonBase getPerson(Object key);
    PersonBase getPersonById(int id);
    PersonBase getPersonByLogin(String login);

    void setPassword(Object key, String npw) throws Exception;
    void resetPassword(String login, String npw) throws Exception;
    void addPerson(PersonBase person) throws Exception;

    void modifyPerson(String login, PersonBase person) throws Exception;
}
