/*
 * Checks the six mutex field updaters of TlsServerBM_jmhType_B2 on a new TlsServerBM_jmhType. For
 * each one, a first compareAndSet from 0 to 1 takes the mutex, and a second one fails because the
 * mutex is already held. set(0) then releases it.
 */
package org.zenlavo.nukleus.tls.internal.bench.generated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.junit.Test;

public class TlsServerBM_jmhTypeTest
{
    @Test
    public void shouldTakeAndReleaseEachMutex()
    {
        TlsServerBM_jmhType state = new TlsServerBM_jmhType();
        for (AtomicIntegerFieldUpdater<TlsServerBM_jmhType_B2> updater : List.of(
            TlsServerBM_jmhType_B2.setupTrialMutexUpdater, TlsServerBM_jmhType_B2.tearTrialMutexUpdater,
            TlsServerBM_jmhType_B2.setupIterationMutexUpdater, TlsServerBM_jmhType_B2.tearIterationMutexUpdater,
            TlsServerBM_jmhType_B2.setupInvocationMutexUpdater, TlsServerBM_jmhType_B2.tearInvocationMutexUpdater))
        {
            // A new state starts at 0, so the first take succeeds.
            assertTrue(updater.compareAndSet(state, 0, 1));
            assertFalse(updater.compareAndSet(state, 0, 1));
            // Release the mutex, so the next updater is tested from the same state.
            updater.set(state, 0);
            assertEquals(0, updater.get(state));
        }
    }
}
