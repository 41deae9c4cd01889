/*
 * Checks that each of the six trial, iteration and invocation setup and teardown mutex updaters on
 * a WsServerBM_jmhType instance acts as a lock. The first compare-and-set from 0 to 1 takes the
 * lock, a second attempt fails while it is held, and setting 0 releases it again.
 */
package org.zenlavo.nukleus.ws.internal.bench.generated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.junit.Test;

public class WsServerBM_jmhTypeTest
{
    @Test
    public void shouldTakeAndReleaseEachMutex()
    {
        WsServerBM_jmhType state = new WsServerBM_jmhType();
        for (AtomicIntegerFieldUpdater<WsServerBM_jmhType_B2> updater : List.of(
            WsServerBM_jmhType_B2.setupTrialMutexUpdater, WsServerBM_jmhType_B2.tearTrialMutexUpdater,
            WsServerBM_jmhType_B2.setupIterationMutexUpdater, WsServerBM_jmhType_B2.tearIterationMutexUpdater,
            WsServerBM_jmhType_B2.setupInvocationMutexUpdater, WsServerBM_jmhType_B2.tearInvocationMutexUpdater))
        {
            // Every mutex field starts at 0 on a fresh instance, so the first take succeeds.
            assertTrue(updater.compareAndSet(state, 0, 1));
            // Fails because the field is already 1, which is what keeps a second thread out.
            assertFalse(updater.compareAndSet(state, 0, 1));
            // Releasing restores 0, so the next updater is tested on the same instance from a
            // known state.
            updater.set(state, 0);
            assertEquals(0, updater.get(state));
        }
    }
}
