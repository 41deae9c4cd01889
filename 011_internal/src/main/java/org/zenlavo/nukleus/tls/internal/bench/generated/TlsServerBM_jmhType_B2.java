/*
 * Per-instance coordination state: one volatile int per setup or teardown stage at trial,
 * iteration and invocation level, each paired with a static atomic updater so callers can
 * compare-and-set it without locking, plus three volatile ready flags.
 */
package org.zenlavo.nukleus.tls.internal.bench.generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class TlsServerBM_jmhType_B2 extends TlsServerBM_jmhType_B1 {

    /**
     * Must stay volatile, because AtomicIntegerFieldUpdater rejects non-volatile fields.
     */
    public volatile int setupTrialMutex;
    /**
     * The updater finds its field by the name string, so renaming the field without changing the
     * string fails at class initialization.
     */
    public static final AtomicIntegerFieldUpdater<TlsServerBM_jmhType_B2> setupTrialMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(TlsServerBM_jmhType_B2.class, "setupTrialMutex");

    public volatile int tearTrialMutex;
    public static final AtomicIntegerFieldUpdater<TlsServerBM_jmhType_B2> tearTrialMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(TlsServerBM_jmhType_B2.class, "tearTrialMutex");

    public volatile int setupIterationMutex;
    public static final AtomicIntegerFieldUpdater<TlsServerBM_jmhType_B2> setupIterationMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(TlsServerBM_jmhType_B2.class, "setupIterationMutex");

    public volatile int tearIterationMutex;
    public static final AtomicIntegerFieldUpdater<TlsServerBM_jmhType_B2> tearIterationMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(TlsServerBM_jmhType_B2.class, "tearIterationMutex");

    public volatile int setupInvocationMutex;
    public static final AtomicIntegerFieldUpdater<TlsServerBM_jmhType_B2> setupInvocationMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(TlsServerBM_jmhType_B2.class, "setupInvocationMutex");

    public volatile int tearInvocationMutex;
    public static final AtomicIntegerFieldUpdater<TlsServerBM_jmhType_B2> tearInvocationMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(TlsServerBM_jmhType_B2.class, "tearInvocationMutex");

    /**
     * Volatile, so a write by one thread is seen by other threads without further synchronization.
     */
    public volatile boolean readyTrial;
    public volatile boolean readyIteration;
    public volatile boolean readyInvocation;
}
