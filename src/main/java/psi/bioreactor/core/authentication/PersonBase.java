/*
 * Base type for a user account, holding id, login, name, password, role, e-mail and the watchdog
 * events the user receives. Subclasses supply the password check. An account travels as a
 * positional sequence, either in a short form with id, login and name or in a full form that adds
 * the remaining fields. deserialize tells the two apart by length. Login and name are kept
 * non-null by the constructor, copyFrom and deserialize, which equals relies on.
 */
package psi.bioreactor.core.authentication;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.scripting.IAccessible;
import psi.bioreactor.core.scripting.IId;
import psi.bioreactor.core.watchdog.WatchDogEventType;

/**
 * Ancestor of classes, whose objects take a role of personized client of messages objects.
 */
public abstract class PersonBase implements PacketSerializable, IAccessible, IId {

    /**
     * The id is -1 until setId or deserialize assigns one.
     */
    private int id = -1;
    protected String login;
	protected String name;
	protected String pwd;
	protected Role role;
    protected String email;
    protected WatchDogEventType receivedEvents = WatchDogEventType.NONE;

	public PersonBase() {
    }

    /**
     * A null login or name becomes "". The other arguments are stored as given.
     */
    public PersonBase(int id, String login, String name, String pwd, Role role, String email, WatchDogEventType receivedEvents) {
		this.id = id;
        this.login = login;
        if (login == null) {
            this.login = "";
        }
        this.name = name;
        if (name == null) {
            this.name = "";
        }
        this.pwd = pwd;
        this.role = role;
        this.email = email;
        this.receivedEvents = receivedEvents;
    }

    /**
     * Copies every field except id, so the target keeps its own identity.
     */
    public void copyFrom(PersonBase personP) {
        email = personP.email;
        receivedEvents = personP.receivedEvents;
        name = personP.name;
        if (name == null) {
            name = "";
        }
        this.login = personP.login;
        if (login == null) {
            login = "";
        }
        pwd = personP.pwd;
        role = personP.role;
    }


    abstract public boolean authenticate(String cpwd);

    public Role getRole() {
        return role;
    }

    /**
     * A lower role ordinal means more rights: a person whose role has ordinal 0 passes a check
     * against a role with ordinal 2. A null role always fails.
     */
    public boolean hasAccess(Role role) {
        return this.role != null && this.role.ordinal() <= role.ordinal();
    }

    public String getLogin() {
        return login;
    }

    public String getEmail() {
        return email;
    }

    public WatchDogEventType getReceivedEvents() {
        return receivedEvents;
    }

    /**
     * For example, login "admin" and name "Administrator" give "Administrator [admin]". An empty
     * login gives the bare name.
     */
    public static String getFullNameSt(String login, String name) {
    	if (login.isEmpty()) {
    		return name;
		} else {
			return name + " [" + login + "]";
		}
    }

    public String getName() {
        return name;
    }

    public String getPwd() {
        return pwd;
    }

    public String getFullName() {
    	return getFullNameSt(login, name);
    }

	@Override
	public ParBase serialize() {
		// The positions are id, login, name, pwd, role, email and events, and deserialize reads
		// them in this order. The role must not be null here.
		return ParSequence.newVA(id, login, name, pwd, role.name(), email, receivedEvents.name());
	}

	public ParBase serializeShort() {
		return ParSequence.newVA(id, login, name);
	}

	private void deserializeShort(ParBase o) {
		id = o.getItem(0).getInt();
        login = o.getItem(1).getString();
        if (login == null) {
            login = "";
        }
        name = o.getItem(2).getString();
        if (name == null) {
            name = "";
        }
	}

    @Override
    public void deserialize(ParBase o) {
		deserializeShort(o);
		// The short form has only three items, so the remaining fields are read only from the full
		// seven-item form.
		if (o.getArray().length > 3) {
			pwd = o.getItem(3).getString();
			final String roleName = o.getItem(4).getString();
			if (roleName != null) {
				// The name is upper-cased before lookup, so "admin" matches the constant ADMIN. An
				// unknown name makes Enum.valueOf throw IllegalArgumentException.
				role = Role.valueOf(roleName.toUpperCase());
			} else {
				role = null;
			}
			email = o.getItem(5).getString();
			ParBase recObj = o.getItem(6);
			// When item 6 is null, receivedEvents keeps its previous value.
			if (recObj != null) {
				receivedEvents = WatchDogEventType.valueOf(o.getItem(6).getString());
			}
		}
    }

    @Override
    public int getId() {
        return id;
    }

	public void setId(int idP) {
		id = idP;
	}

	public String roleKey() {
		return role == null ? null : role.name();
	}

    public String toString() {
        return getFullName();
    }

    /**
     * Equality uses id, role, login and name only. Password, e-mail and events are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof PersonBase) {
            PersonBase that = (PersonBase) obj;
            return id == that.getId() && role == that.getRole() && login.equals(that.getLogin()) && name.equals(that.getName());
        }
        return false;
    }

    /**
     * Combines id, login and name with XOR, and includes the role's hash, so the role must be
     * non-null.
     */
    @Override
    public int hashCode() {
        int hash = id;
        if (login != null) {
            hash ^= login.hashCode();
        }
        if (name != null) {
            hash ^= name.hashCode();
        }
        hash ^= role.hashCode();
        return hash;
    }
}
