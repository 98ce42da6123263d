/*
 * Server-side user account that adds setters for password, role, email and notified events to the
 * shared person base. It also supplies the password conversions used on database load and save.
 * authenticate() compares the given password against the stored one with equals().
 */
package psi.bioreactor.server.authentication;

import psi.bioreactor.core.authentication.PersonBase;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.watchdog.WatchDogEventType;

public class PersonImpl extends PersonBase {

    private final static byte[] CRYPT_KEY = new byte[16];

    public PersonImpl(int id, String login, String name, String pwd, Role role,
               String email, WatchDogEventType receivedEvents) {
        super(id, login, name, pwd, role, email, receivedEvents);
    }

    public PersonImpl() {
    }

    @Override
    public boolean authenticate(String userPwd) {
        return pwd.equals(userPwd);
    }

    public void setPassword(String pwdP) {
        pwd = pwdP;
    }

    public void setRole(Role roleP) {
        role = roleP;
    }


    public void setEmail(String emailP) {
        email = emailP;
    }

    public void setReceivedEvents(WatchDogEventType receivedEventsP) {
        receivedEvents = receivedEventsP;
    }

    public String getEncryptedPwd() {
        return encryptPwd(pwd);
    }

    /**
     * AuthenticationImpl applies this conversion to every password column it loads.
     * getEncryptedPwd() applies encryptPwd for the opposite direction.
     */
    public static String decryptPwd(String encryptedPwd) {
        return encryptedPwd;
    }

    public static String encryptPwd(String plainPwd) {
        return plainPwd;
    }


}
