/*
 * Exercises the six setup and teardown mutex updaters (trial, iteration and invocation) on a new
 * HttpPushServerBM_jmhType. For each updater, a first compareAndSet from 0 to 1 succeeds, and a
 * second fails because the field already holds 1. set(0) then releases the mutex before the next
 * updater is tried, so every field is checked from 0 on its own.
 */
package org.zenlavo.nukleus.http_push.internal.bench.generated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.junit.Test;

public class HttpPushServerBM_jmhTypeTest
{
    @Test
    public void shouldTakeAndReleaseEachMutex()
    {
        HttpPushServerBM_jmhType state = new HttpPushServerBM_jmhType();
        for (AtomicIntegerFieldUpdater<HttpPushServerBM_jmhType_B2> updater : List.of(
            HttpPushServerBM_jmhType_B2.setupTrialMutexUpdater, HttpPushServerBM_jmhType_B2.tearTrialMutexUpdater,
            HttpPushServerBM_jmhType_B2.setupIterationMutexUpdater, HttpPushServerBM_jmhType_B2.tearIterationMutexUpdater,
            HttpPushServerBM_jmhType_B2.setupInvocationMutexUpdater, HttpPushServerBM_jmhType_B2.tearInvocationMutexUpdater))
        {
            assertTrue(updater.compareAndSet(state, 0, 1));
            assertFalse(updater.compareAndSet(state, 0, 1));
            updater.set(state, 0);
            assertEquals(0, updater.get(state));
        }
    }
}
