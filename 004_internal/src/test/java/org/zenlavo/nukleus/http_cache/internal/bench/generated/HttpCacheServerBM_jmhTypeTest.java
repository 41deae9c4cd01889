/*
 * Exercises the six setup and teardown mutex updaters (trial, iteration and invocation) on a new
 * HttpCacheServerBM_jmhType. For each updater, a first compareAndSet from 0 to 1 succeeds, and a
 * second fails because the field already holds 1. set(0) then releases the mutex before the next
 * updater is tried, so every field is checked from 0 on its own.
 */
package org.zenlavo.nukleus.http_cache.internal.bench.generated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.junit.Test;

public class HttpCacheServerBM_jmhTypeTest
{
    @Test
    public void shouldTakeAndReleaseEachMutex()
    {
        HttpCacheServerBM_jmhType state = new HttpCacheServerBM_jmhType();
        for (AtomicIntegerFieldUpdater<HttpCacheServerBM_jmhType_B2> updater : List.of(
            HttpCacheServerBM_jmhType_B2.setupTrialMutexUpdater, HttpCacheServerBM_jmhType_B2.tearTrialMutexUpdater,
            HttpCacheServerBM_jmhType_B2.setupIterationMutexUpdater, HttpCacheServerBM_jmhType_B2.tearIterationMutexUpdater,
            HttpCacheServerBM_jmhType_B2.setupInvocationMutexUpdater, HttpCacheServerBM_jmhType_B2.tearInvocationMutexUpdater))
        {
            assertTrue(updater.compareAndSet(state, 0, 1));
            assertFalse(updater.compareAndSet(state, 0, 1));
            updater.set(state, 0);
            assertEquals(0, updater.get(state));
        }
    }
}
