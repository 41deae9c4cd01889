/*
 * Holds flags for a benchmark state at three levels: trial, iteration and invocation. Each level
 * has a setup and a teardown mutex, each a volatile int changed atomically through its own static
 * field updater, plus a volatile ready flag.
 */
package org.zenlavo.nukleus.http_push.internal.bench.generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class HttpPushServerBM_jmhType_B2 extends HttpPushServerBM_jmhType_B1 {

    /**
     * Must stay a non-static volatile int: the updater below finds it by the exact name
     * "setupTrialMutex", and renaming it or changing its type makes class initialization fail.
     */
    public volatile int setupTrialMutex;

    /**
     * One static updater serves every instance, allowing compare-and-set on each object's field
     * without an AtomicInteger per object.
     */
    public static final AtomicIntegerFieldUpdater<HttpPushServerBM_jmhType_B2> setupTrialMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(HttpPushServerBM_jmhType_B2.class, "setupTrialMutex");

    public volatile int tearTrialMutex;

    public static final AtomicIntegerFieldUpdater<HttpPushServerBM_jmhType_B2> tearTrialMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(HttpPushServerBM_jmhType_B2.class, "tearTrialMutex");

    public volatile int setupIterationMutex;

    public static final AtomicIntegerFieldUpdater<HttpPushServerBM_jmhType_B2> setupIterationMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(HttpPushServerBM_jmhType_B2.class, "setupIterationMutex");

    public volatile int tearIterationMutex;

    public static final AtomicIntegerFieldUpdater<HttpPushServerBM_jmhType_B2> tearIterationMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(HttpPushServerBM_jmhType_B2.class, "tearIterationMutex");

    public volatile int setupInvocationMutex;

    public static final AtomicIntegerFieldUpdater<HttpPushServerBM_jmhType_B2> setupInvocationMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(HttpPushServerBM_jmhType_B2.class, "setupInvocationMutex");

    public volatile int tearInvocationMutex;

    public static final AtomicIntegerFieldUpdater<HttpPushServerBM_jmhType_B2> tearInvocationMutexUpdater =
            AtomicIntegerFieldUpdater.newUpdater(HttpPushServerBM_jmhType_B2.class, "tearInvocationMutex");

    /**
     * Volatile so a value written by one thread is visible to threads that read it afterwards.
     */
    public volatile boolean readyTrial;

    public volatile boolean readyIteration;

    public volatile boolean readyInvocation;
}
