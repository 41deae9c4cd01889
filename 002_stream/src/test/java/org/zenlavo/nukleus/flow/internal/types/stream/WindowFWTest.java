/*
 * Round-trips WindowFW: it is built at an offset, the bytes are rewrapped with a reader, and every
 * field is compared. The tests also check that unset fields read as zero even over non-zero bytes.
 * They check that short windows are refused and that capabilities outside 0..255 are rejected.
 */
package org.zenlavo.nukleus.flow.internal.types.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;

public class WindowFWTest
{
    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[128]);

    @Test
    public void shouldWriteAndReadWindow()
    {
        int limit = new WindowFW.Builder().wrap(buffer, 8, buffer.capacity())
            .routeId(1L).streamId(2L).timestamp(3L).traceId(4L).authorization(5L)
            .budgetId(6L).credit(7).padding(8).minimum(9).capabilities(0xff)
            .build()
            .limit();

        WindowFW window = new WindowFW().wrap(buffer, 8, limit);

        // An offset of 8 plus 61 encoded bytes gives a limit of 69.
        assertEquals(8 + 61, limit);
        assertEquals(1L, window.routeId());
        assertEquals(2L, window.streamId());
        assertEquals(3L, window.timestamp());
        assertEquals(4L, window.traceId());
        assertEquals(5L, window.authorization());
        assertEquals(6L, window.budgetId());
        assertEquals(7, window.credit());
        assertEquals(8, window.padding());
        assertEquals(9, window.minimum());
        assertEquals(0xff, window.capabilities());
    }

    @Test
    public void shouldDefaultSkippedFields()
    {
        // Filling the buffer with 0x55 first shows the builder writes zeros for skipped fields,
        // rather than leaving whatever bytes were there.
        buffer.setMemory(0, buffer.capacity(), (byte) 0x55);

        WindowFW window = new WindowFW.Builder().wrap(buffer, 0, buffer.capacity())
            .routeId(1L).streamId(2L).budgetId(6L).credit(7).padding(8)
            .build();

        assertEquals(0L, window.timestamp());
        assertEquals(0L, window.traceId());
        assertEquals(0L, window.authorization());
        assertEquals(6L, window.budgetId());
        assertEquals(0, window.minimum());
        assertEquals(0, window.capabilities());
    }

    @Test
    public void shouldRefuseShortBuffer()
    {
        int limit = new WindowFW.Builder().wrap(buffer, 0, buffer.capacity())
            .routeId(1L).streamId(2L).budgetId(6L).credit(7).padding(8)
            .build()
            .limit();

        assertNull(new WindowFW().tryWrap(buffer, 0, limit - 1));
        assertThrows(IndexOutOfBoundsException.class, () -> new WindowFW().wrap(buffer, 0, limit - 1));
        // With maxLimit 20 the builder runs out of room within these first three fields, so the
        // chain must throw IndexOutOfBoundsException.
        assertThrows(IndexOutOfBoundsException.class, () -> new WindowFW.Builder().wrap(buffer, 0, 20)
            .routeId(1L).streamId(2L).timestamp(3L));
    }

    @Test
    public void shouldRefuseCapabilitiesOutOfRange()
    {
        WindowFW.Builder builder = new WindowFW.Builder().wrap(buffer, 0, buffer.capacity())
            .routeId(1L).streamId(2L).budgetId(6L).credit(7).padding(8).minimum(9);

        // 256 and -1 lie just outside 0..255, the range 0xff sits in above, and both must be
        // refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> builder.capabilities(256));
        assertThrows(IllegalArgumentException.class, () -> builder.capabilities(-1));
    }
}
