/*
 * Runs incoming packet operations for one node. receivePacket picks the thread according to the
 * invoke mode. handlePacketInt then normalises error replies, calls the subclass handlePacket, and
 * forwards the packet to every registered PacketOperationHandler whose pattern matches the
 * operation. The handler set is guarded by its own monitor and copied into a local list before any
 * handler runs. setParent must be called before packets or errors arrive, because the error path
 * both reports and replies through the parent.
 */
package psi.bioreactor.message.packet;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.InvokeMode;
import psi.bioreactor.core.communication.packet.ParBase;

public abstract class MasterPacketOperationHandler {
	private static final Logger logger = Logger.getLogger(MasterPacketOperationHandler.class.getName());	
	private InvokeMode invokeMode = InvokeMode.CURRENT_THREAD;
	private Executor executor;
	private PacketHandler parent;
	private final Set<PacketOperationHandler> operationHandlers;
	
	public MasterPacketOperationHandler() {
		operationHandlers = new HashSet<PacketOperationHandler>();
	}
	
	
	public void setInvokeMode(InvokeMode invokeMode) {
		this.invokeMode = invokeMode;
	}

	void setParent(PacketHandler parent) {
		this.parent = parent;
	}
    
    /**
     * CURRENT_THREAD runs inline. EVENT_DISPATCH_THREAD runs inline only when the caller is
     * already on the AWT event thread and otherwise queues the work, so callers on other threads
     * return before the packet is handled. EXECUTOR needs an executor to be set, otherwise the
     * call throws.
     */
    public final void receivePacket(final Object connId, final String op, final ParBase ret) {
        switch(invokeMode) {
        case CURRENT_THREAD:
        	handlePacketInt(connId, op, ret);
        	break;
        case EVENT_DISPATCH_THREAD:
        	if(EventQueue.isDispatchThread()) {
        		handlePacketInt(connId, op, ret);
        	} else {
        		EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
		        		handlePacketInt(connId, op, ret);						
					}});
        	}
        	break;
        case SWING_WORKER:
        	throw new UnsupportedOperationException("SWING_WORKER is not supported");
        case EXECUTOR:
        	if(executor != null) {
            	executor.execute(new Runnable() {
					@Override
					public void run() {
		        		handlePacketInt(connId, op, ret);						
					}});        		
        	} else {
        		throw new UnsupportedOperationException("EXECUTOR is not available");
        	}
        	break;
        default:
        	break;
        }
    }
	
    private void handlePacketInt(Object connId, String op, ParBase ret) {
    	// A leading # marks an error reply: it is reported as a warning and then stripped, so
    	// "#set-x" is handled and matched as "set-x" with isError true.
    	boolean isError = op.startsWith("#");
    	if(isError) {
            String msg = "Error response: " + op + " " +  ret;
            fireErrorMessage(op, msg, Level.WARNING);
            op = op.substring(1); // strip front
    	}
        try {
            // A remote-error packet carries an item and a message text in its first two
            // parameters. It is logged and reported instead of being passed to handlePacket, but
            // it is still offered to the matching operation handlers below.
            if ("remote-error".equals(op)) {
                String msg = connId + ": Remote error processing packet: " + ret.getItem(0) + ": " + ret.getItem(1).getString();
                logger.severe(msg);
                fireErrorMessage(op, msg, Level.SEVERE);
            } else {
            	handlePacket(connId, op, ret, isError);
            }
            List<PacketOperationHandler> matchedHandlers = null;
            // Matches are collected under the lock and invoked after it is released, so a handler
            // may add or remove handlers without disturbing the loop, and the lock is not held
            // while handlers run.
            synchronized(operationHandlers) {
                for(PacketOperationHandler opHandler : operationHandlers) {
                	if(opHandler.matches(op)) {
                		if(matchedHandlers == null) {
                			matchedHandlers = new ArrayList<PacketOperationHandler>();
                		}
                		matchedHandlers.add(opHandler);
                	}
                }
            }
            if(matchedHandlers != null) {
                for(PacketOperationHandler matchedHandler : matchedHandlers) {
                	matchedHandler.receivePacket(connId, op, ret, isError);
                }                
            } else {
            	logger.fine("No matching operation handler for packet:" + op);
            }
        } catch (Exception ex) {
            // Any exception from handlePacket or from an operation handler is logged and answered
            // with a #remote-error packet that names the failed operation and carries the
            // exception message.
            logger.log(Level.SEVERE, "Error handling packet: " + parent.path() + ":" + op, ex);
            parent.sendPacket(connId, "#remote-error", op, ex.getMessage());
        }
    }
    
    public void addOperationHandler(PacketOperationHandler handler) {
    	synchronized(operationHandlers) {
    		operationHandlers.add(handler);
    	}
    }

    public void removeOperationHandler(PacketOperationHandler handler) {
    	synchronized(operationHandlers) {
    		operationHandlers.remove(handler);
    	}
    }

    public void removeAllOperationHandlers() {
    	synchronized(operationHandlers) {
    		operationHandlers.clear();
    	}
    }

    public abstract void handlePacket(Object connId, String op, ParBase ret, boolean isError) throws Exception;
	
	/**
	 * The subclass hook runs before the closeable operation handlers; because the set is a
	 * HashSet, those handlers are notified in no fixed order.
	 */
	public final void onClose(Object connId){
		handlerOnClose(connId);
		operationsOnClose();
	}
	
	public void handlerOnClose(Object connId){
	}
	
	private void operationsOnClose() {
        List<PacketCloseableOperationHandler> matchedHandlers = null;
        synchronized(operationHandlers) {
            for(PacketOperationHandler opHandler : operationHandlers) {
            	if(opHandler instanceof PacketCloseableOperationHandler) {
            		if(matchedHandlers == null) {
            			matchedHandlers = new LinkedList<PacketCloseableOperationHandler>();
            		}
            		matchedHandlers.add((PacketCloseableOperationHandler)opHandler);
            	}
            }
        }		
		if(matchedHandlers != null) {
			for(PacketCloseableOperationHandler matchedHandler : matchedHandlers) {
				matchedHandler.onClose();
			}
		}
	}
	
	public void handlerOnOpen(Object connId){
	}

	public final void onOpen(Object connId){
		handlerOnOpen(connId);
		operationsOnOpen();
	}
	
	private void operationsOnOpen() {
        List<PacketCloseableOperationHandler> matchedHandlers = null;
        synchronized(operationHandlers) {
            for(PacketOperationHandler opHandler : operationHandlers) {
            	if(opHandler instanceof PacketCloseableOperationHandler) {
            		if(matchedHandlers == null) {
            			matchedHandlers = new LinkedList<PacketCloseableOperationHandler>();
            		}
            		matchedHandlers.add((PacketCloseableOperationHandler)opHandler);
            	}
            }
        }		
		if(matchedHandlers != null) {
			for(PacketCloseableOperationHandler matchedHandler : matchedHandlers) {
				matchedHandler.onOpen();
			}
		}
		
	}

	public void fireErrorMessage(String op, String message, Level level) {
		parent.getServer().fireErrorMessage(op, message, level);
	}

}
