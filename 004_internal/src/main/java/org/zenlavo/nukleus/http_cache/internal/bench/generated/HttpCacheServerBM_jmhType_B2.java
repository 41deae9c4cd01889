/*
 * Declares three pairs of int mutex fields, named for setup and teardown at the trial, iteration
 * and invocation levels. Each field has a static AtomicIntegerFieldUpdater, so it can be changed
 * atomically without a wrapper object. There is also one volatile ready flag per level.
 */
package org.zenlavo.nukleus.http_cache.internal.bench.generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class HttpCacheServerBM_jmhType_B2 extends HttpCacheServerBM_jmhType_B1 {

   /**
    * The updaters find each field by its string name and require it to be a volatile int. Renaming
    * a field or dropping volatile makes newUpdater throw during class initialization.
    */
   volatile public int setupTrialMutex;
   volatile public int tearTrialMutex;
   public final static AtomicIntegerFieldUpdater<HttpCacheServerBM_jmhType_B2> setupTrialMutexUpdater
    = AtomicIntegerFieldUpdater.newUpdater(HttpCacheServerBM_jmhType_B2.class, "setupTrialMutex");
   public final static AtomicIntegerFieldUpdater<HttpCacheServerBM_jmhType_B2> tearTrialMutexUpdater
    = AtomicIntegerFieldUpdater.newUpdater(HttpCacheServerBM_jmhType_B2.class, "tearTrialMutex");
   volatile public int setupIterationMutex;
   volatile public int tearIterationMutex;
   public final static AtomicIntegerFieldUpdater<HttpCacheServerBM_jmhType_B2> setupIterationMutexUpdater
    = AtomicIntegerFieldUpdater.newUpdater(HttpCacheServerBM_jmhType_B2.class, "setupIterationMutex");
   public final static AtomicIntegerFieldUpdater<HttpCacheServerBM_jmhType_B2> tearIterationMutexUpdater
    = AtomicIntegerFieldUpdater.newUpdater(HttpCacheServerBM_jmhType_B2.class, "tearIterationMutex");
   volatile public int setupInvocationMutex;
   volatile public int tearInvocationMutex;
   public final static AtomicIntegerFieldUpdater<HttpCacheServerBM_jmhType_B2> setupInvocationMutexUpdater
    = AtomicIntegerFieldUpdater.newUpdater(HttpCacheServerBM_jmhType_B2.class, "setupInvocationMutex");
   public final static AtomicIntegerFieldUpdater<HttpCacheServerBM_jmhType_B2> tearInvocationMutexUpdater
    = AtomicIntegerFieldUpdater.newUpdater(HttpCacheServerBM_jmhType_B2.class, "tearInvocationMutex");
   /**
    * These flags are volatile, so a write by one thread is visible to other threads that read them
    * without locking.
    */
   volatile public boolean readyTrial;
   volatile public boolean readyIteration;
   volatile public boolean readyInvocation;
}
