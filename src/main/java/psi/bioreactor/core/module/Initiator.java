/*
 * Counts reported initializations against a target and runs the subclass's afterInit when the
 * count first reaches it. The count, the target and the completion flag share the instance lock,
 * but addInit calls afterInit outside that lock while addMinInits calls it inside.
 */
package psi.bioreactor.core.module;

/**
 * Counts initializations and runs {@link #afterInit()} once the minimum count is reached.
 */
public abstract class Initiator {
    
    private int             inits;
    private int             minInits;
    private volatile boolean afterInitFinished;
    
    public Initiator() {
        minInits = 0;
    }
    
    public Initiator(int minInitsPar) {
        minInits = minInitsPar;
    }
    
    protected abstract void afterInit();
    
    /**
     * Only the call whose increment first reaches minInits runs afterInit: with minInits 2 the
     * second call does and a third changes nothing, and with minInits 0 no call ever does.
     */
    public void addInit() {
        boolean becomesReady = false;
        
        synchronized (this) {
            if (!initsReady()) {
                inits++;                
                becomesReady = initsReady();
            }
        }
        
        if (becomesReady) {
            afterInit();
            afterInitFinished = true;
        }
    }
    
    private boolean initsReady() {
        return inits >= minInits;
    }

    public synchronized boolean isSoftReady() {
        return initsReady();
    }
    
    public synchronized boolean isReady() {
        return initsReady() && afterInitFinished;
    }
    
    public synchronized void reset(final int minInitsPar) {
        minInits = minInitsPar;
        inits = 0;
        afterInitFinished = false;
    }
    
    public synchronized void reset() {
        inits = 0;
        afterInitFinished = false;
    }
    
    /**
     * Lowering the target clamps inits to the new target if the object was already ready, or runs
     * afterInit if the change makes it ready: a target of 3 with 2 inits and incr -1 runs
     * afterInit.
     */
    public synchronized void addMinInits(final int incr) {
        boolean wasReady = initsReady();
            
        minInits += incr;
        if (incr < 0) {
            if (wasReady) {
                inits = minInits;
            } else if (initsReady()) {
                afterInit();
                afterInitFinished = true;
            }
        }
    }

    @Override
    public String toString() {
        return "inits: " + inits + "/" + minInits;
    }
}
