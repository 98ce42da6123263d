/*
 * Gives commands without a positive sequence the next value of one shared, synchronized counter.
 */
package psi.bioreactor.message.command;

import psi.bioreactor.core.communication.dispatch.SequenceProvider;
import psi.bioreactor.core.communication.message.OutgoingMessage;

public class CommandSequenceProvider implements SequenceProvider {

    static final int SEQ_MIN = 1;
    static final int SEQ_MAX = Short.MAX_VALUE;
    private short masterSeq = SEQ_MIN;


    /**
     * Returns the counter, then advances it; on reaching SEQ_MAX it restarts at SEQ_MIN, so 32766
     * is followed by 1.
     */
    private synchronized int next() {
        short m = masterSeq++;
        if (masterSeq == SEQ_MAX) {
            masterSeq = SEQ_MIN;
        }
        return m;
    }


    @Override
    public void setSequence(OutgoingMessage message) {
        Command cmd = (Command) message;
        if (cmd.getSequence() <= 0) {
            cmd.setSequence(next());
        }
    }
}
