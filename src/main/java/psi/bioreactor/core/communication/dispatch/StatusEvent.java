/*
 * Immutable event holding a sender object, a name and a value, all fixed at construction. Names
 * are compared with these string constants, for example in the dispatcher's transport listener.
 * That listener reads the value of an ERROR or DISCONNECTED event as a connection id and checks it
 * against the transport's remaining connections. The value may be null.
 */
package psi.bioreactor.core.communication.dispatch;

public class StatusEvent {

    public static final String RENAMED = "renamed";

    public static final String MOVED_REMOVED = "moved_removed";
    public static final String MOVED_ADDED = "moved_added";

    public static final String AUTH_REQUESTED = "auth";
    public static final String CONNECTED = "connected";
    public static final String DISCONNECTED = "disconnected";
    public static final String HANDSHAKED = "handshaked";
    
    public static final String CREATED = "created";
    public static final String DESTROYED = "destroyed";
    public static final String ACTIVATED = "activated";

    public static final String ERROR = "error";

    public static final String EXPORT = "export";

    public static final String ACCESSORY = "accessory";

    private final Object sender;
    private final String name;
    private final Object value;

    /**
     *
     * @param sender
     * @param name
     * @param value
     */
    public StatusEvent(Object sender, String name, Object value) {
        this.sender = sender;
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getSender() {
        return sender;
    }

    public Object getValue() {
        return value;
    }
}
