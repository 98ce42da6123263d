/*
 * Sensor accessory of the core subsystem for the chip temperature: doAction sends
 * GET_CHIP_TEMPERATURE, and handleValueChanged takes the first parameter of the answer as the new
 * value.
 */
package psi.bioreactor.server.plugin.command;

import java.awt.Color;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.server.accessories.ServerAccessoryBase;

/**
 * The temperature of the device's chip, a sensor read by get-chip-temperature.
 */
public class ChipTemperature extends ServerAccessoryBase<AccessoryBase, CoreSubSystem> {

    public ChipTemperature(CoreSubSystem sys) {
        // An anonymous AccessoryBase fixes the type as SENSOR and the graph colour as orange.
        super(new AccessoryBase("chip-temperature", sys.getKey(), "Chip temperature", "°C", "0.##", -40, 125) {

            @Override
            public EAccessoryType getType() {
                return EAccessoryType.SENSOR;
            }

            @Override
            public Color getGraphColor() {
                return Color.ORANGE;
            }
        }, sys);
    }

    @Override
    public Boolean doAction(int upTimeSec) {
        sendActionCommand(CoreSubSystem.GET_CHIP_TEMPERATURE);
        // Always reports the action as done; the reading comes back as an answer that
        // handleValueChanged handles.
        return true;
    }

    @Override
    public boolean handleValueChanged(DeviceIncomingMessage answer, int actionTimeTenths) {
        setValue(answer.getDoubleParam(0));
        return true;
    }
}
