package psi.bioreactor.server.plugin.command;

import psi.bioreactor.message.command.Command;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;

/**
 * The subsystem of what every device's userland set has: the chip temperature, read by
 * get-chip-temperature.
 */
public class CoreSubSystem extends DeviceSubSystem {

    public static final String KEY = "core";
    static final short GET_CHIP_TEMPERATURE = 60;

    private final ChipTemperature temperature;

    public CoreSubSystem(Device<?, ?> device) {
        super(KEY, device);
        temperature = new ChipTemperature(this);
    }

    @Override
    public void initAnswerHandlers() {
        addAnswerHandler(GET_CHIP_TEMPERATURE, new AnswerHandler<Command>() {

            @Override
            public void handle(Command answer) {
                temperature.handleAccessoryResponse(answer);
            }
        });
    }

    /** The subsystem is initialized once the device has answered its first reading. */
    void sendInitCommands() {
        sendInitCommand(GET_CHIP_TEMPERATURE);
    }

    @Override
    protected void registerAccessories() {
        addAccessory(temperature);
    }
}
