package psi.bioreactor.message.command.gen;

/**
 * TR_SETTINGS and TR_FW_INFO are GET_TR_SETTINGS and TR_GET_FW_INFO plus 1000.
 */
public final class PhotobioreactorThermoAnswers {

    //Thermostat settings (sensor type, temperature, output state, alarms, PID)
    public static final short TR_SETTINGS = 0x0821;

    /**
     * 0x0891 (2193) is TR_GET_FW_INFO 0x04A9 (1193) plus 1000.
     */
    public static final short TR_FW_INFO = 0x0891;

}
