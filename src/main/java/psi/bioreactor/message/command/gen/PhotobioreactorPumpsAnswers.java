package psi.bioreactor.message.command.gen;

/**
 * PUMP_INFO 0x08AD (2221) is GET_PUMP_INFO 0x04C5 (1221) plus 1000.
 */
public final class PhotobioreactorPumpsAnswers {

    //Responds with current pump settings
    public static final short PUMP_INFO = 0x08AD;

}
