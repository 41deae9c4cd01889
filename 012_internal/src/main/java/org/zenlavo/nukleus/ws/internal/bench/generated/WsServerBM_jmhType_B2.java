/*
 * Holds state shared between threads. It has six volatile int fields, each paired with a static
 * AtomicIntegerFieldUpdater so callers can compare-and-set it atomically without a lock. It also
 * has three volatile boolean flags. The fields come in setup and teardown pairs at trial,
 * iteration and invocation level.
 */
package org.zenlavo.nukleus.ws.internal.bench.generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class WsServerBM_jmhType_B2 extends WsServerBM_jmhType_B1 {
    
    public volatile int setupTrialMutex;
    /**
     * newUpdater finds the field by this string when the class is initialised. Renaming
     * setupTrialMutex without changing the string makes it throw, and the class fails to load. The
     * field must also stay a volatile int.
     */
    public final static AtomicIntegerFieldUpdater<WsServerBM_jmhType_B2> setupTrialMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(WsServerBM_jmhType_B2.class, "setupTrialMutex");
    public volatile int tearTrialMutex;
    public final static AtomicIntegerFieldUpdater<WsServerBM_jmhType_B2> tearTrialMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(WsServerBM_jmhType_B2.class, "tearTrialMutex");

    public volatile int setupIterationMutex;
    public final static AtomicIntegerFieldUpdater<WsServerBM_jmhType_B2> setupIterationMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(WsServerBM_jmhType_B2.class, "setupIterationMutex");
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<WsServerBM_jmhType_B2> tearIterationMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(WsServerBM_jmhType_B2.class, "tearIterationMutex");

    public volatile int setupInvocationMutex;
    public final static AtomicIntegerFieldUpdater<WsServerBM_jmhType_B2> setupInvocationMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(WsServerBM_jmhType_B2.class, "setupInvocationMutex");
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<WsServerBM_jmhType_B2> tearInvocationMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(WsServerBM_jmhType_B2.class, "tearInvocationMutex");

	/**
	 * Plain volatile fields: a write from one thread is seen by reads in others, but there is no
	 * atomic read-modify-write.
	 */
	public volatile boolean readyTrial;
	public volatile boolean readyIteration;
	public volatile boolean readyInvocation;
}
