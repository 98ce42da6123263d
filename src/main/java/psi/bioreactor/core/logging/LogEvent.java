/*
 * A log record with level, area, message and creation time that converts to and from a ParSequence
 * packet, with serialize and deserialize using one positional item order.
 */
package psi.bioreactor.core.logging;

import java.util.logging.Level;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;

public class LogEvent implements PacketSerializable {
    public Level level;
    public String area;
    public String message;
    public long ticksMs;

    public LogEvent() {
    }

    public LogEvent(Level level, String area, String message) {
        this.level = level;
        this.area = area;
        this.message = message;
        // Stamps wall-clock milliseconds at construction; the no-argument constructor leaves the
        // time at zero until deserialize fills it.
        this.ticksMs = System.currentTimeMillis();
    }
    
    @Override
    public ParBase serialize() {
        return ParSequence.newVA(level.getName(), area, message, ticksMs);
    }

    @Override
    public void deserialize(ParBase o) {
        // Reads items by index in the order serialize wrote them; Level.parse restores the level
        // from its stored name and throws IllegalArgumentException if the name is unknown.
        level = Level.parse(o.getItem(0).getString());
        area = o.getItem(1).getString();
        message = o.getItem(2).getString();
        ticksMs = o.getItem(3).getLong();
    }
}
