package psi.bioreactor.message.packet;

import java.awt.EventQueue;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import psi.bioreactor.core.communication.message.InvokeMode;
import psi.bioreactor.core.communication.packet.ParBase;

/**
 * Pojedyncza operacja packetowego API
 */
public abstract class PacketOperationHandler {

    /**
     * By default packets are handled on the AWT event dispatch thread.
     */
    private InvokeMode invokeMode = InvokeMode.EVENT_DISPATCH_THREAD;

    /**
     * Null means no filter, so matches() accepts every operation.
     */
    private Set<Pattern> operations;

    /** Konstruktor bez filtra */
    public PacketOperationHandler() {
    }

    /**
     * Konstruktor z filtran
     * @param opPattern Wzorzec operacji
     */
    public PacketOperationHandler(String opPattern) {
        operations = new HashSet<>();
        operations.add(Pattern.compile(opPattern));
    }

    /**
     * Konstruktor z filtrem.
     * @param opPatterns Tablica wzorców operacji
     */
    public PacketOperationHandler(String[] opPatterns) {
        operations = new HashSet<>();
        for(String opPattern : opPatterns) {
            operations.add(Pattern.compile(opPattern));
        }
    }

    /** Sposob wykonywania operacji */
    public void setInvokeMode(InvokeMode invokeMode) {
        this.invokeMode = invokeMode;
    }

    /**
     * Does nothing here. It is package-private, so only subclasses in this package can override it
     * to receive their PacketHandler.
     */
    void setParent(PacketHandler parent) {
    }

    /**
     * Sprawdza czy operacja pasuje do filtra.
     * @param operation Nazwa operacji
     * @return Prawda jeśli pasuje
     */
    public final boolean matches(String operation) {
        if (operations == null) {
            return true;
        }
        // Prefiks '#' nie jest brany pod uwagę
        if (operation.startsWith("#")) {
            operation = operation.substring(1);
        }
        for (Pattern pat : operations) {
            if (pat.matcher(operation).matches()) {
                return true;
            }

        }
        return false;
    }

    /**
     * Odbierz pakiet
     * @param connId    Id połączenia
     * @param op        Operacja (z protokołu komunikacji)
     * @param o         Parametry
     * @param isError   Błąd
     */
    public final void receivePacket(final Object connId, final String op, final ParBase o, final boolean isError) {
        // In EVENT_DISPATCH_THREAD mode, a call from another thread is queued and returns at once,
        // and a call already on the EDT runs inline. SWING_WORKER and EXECUTOR always throw.
        switch (invokeMode) {
            case CURRENT_THREAD:
                handlePacket(connId, op, o, isError);
                break;
            case EVENT_DISPATCH_THREAD:
                if (!EventQueue.isDispatchThread()) {
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            handlePacket(connId, op, o, isError);
                        }
                    });
                } else {
                    handlePacket(connId, op, o, isError);
                }
                break;
            case SWING_WORKER:
                throw new UnsupportedOperationException("SWING_WORKER is not supported yet");
            case EXECUTOR:
                throw new UnsupportedOperationException("EXECUTOR is not available");
        }
    }

    /**
     * Obsługa pakietu
     * @param connId    Id połączenia
     * @param op        Operacja (z protokołu komunikacji)
     * @param o         Parametry
     * @param isError   Błąd
     */
    public abstract void handlePacket(Object connId, String op, ParBase o, boolean isError);
}
