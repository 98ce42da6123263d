/*
 * Records one accessory update at an action time, carrying either a measured value or an error
 * message. Which of the two is set depends on the public constructor used.
 */
package psi.bioreactor.core.scripting.accessories;

public final class AccessoryEvent {

    private final IAccessory acc;
    private final int expTime;

    private double value;
    private String err;

    /**
     * Shared by both public constructors so the accessory and time are set in one place.
     */
    private AccessoryEvent(IAccessory acc, int expTime) {
        this.acc = acc;
        this.expTime = expTime;
    }

    public AccessoryEvent(IAccessory acc, int expTime, double value) {
        this(acc, expTime);
        this.value = value;
    }

    /**
     * Leaves value at its default 0.0, so getValue on an error event returns 0.0.
     */
    public AccessoryEvent(IAccessory acc, int expTime, String err) {
        this(acc, expTime);
        this.err = err;
    }

    /**
     * Passing null to the error constructor gives an event that reports no error and a value of
     * 0.0.
     */
    public boolean isError() {
        return err != null;
    }

    public String getError() {
        return err;
    }

    public int getActionTime() {
        return expTime;
    }

    public IAccessory getAccessory() {
        return acc;
    }

    public double getValue() {
        return value;
    }
}
