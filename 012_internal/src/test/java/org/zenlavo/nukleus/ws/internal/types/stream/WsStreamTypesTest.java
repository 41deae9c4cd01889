/*
 * Round-trips the WebSocket stream types through their builders and readers: a BEGIN frame with a
 * begin extension nested in its extension octets, a data extension, an end extension, and an ABORT
 * frame without extension. Further cases check refusals: values out of range throw
 * IllegalArgumentException, a window that is too small throws IndexOutOfBoundsException, and every
 * truncated begin extension is refused by both tryWrap and wrap.
 */
package org.zenlavo.nukleus.ws.internal.types.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;
import org.zenlavo.nukleus.ws.internal.types.OctetsFW;

public class WsStreamTypesTest
{
    private static final int WS_TYPE_ID = 0x01;

    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[512]);

    /**
     * The extension is built here first and then copied into the BEGIN frame in buffer, so the two
     * writes do not overlap.
     */
    private final MutableDirectBuffer extensionBuffer = new UnsafeBuffer(new byte[512]);

    @Test
    public void shouldWriteAndReadBeginWithBeginEx()
    {
        // The path holds é, which UTF-8 encodes as two octets, so this checks that a multi-byte
        // character survives the round trip.
        WsBeginExFW beginEx = new WsBeginExFW.Builder().wrap(extensionBuffer, 0, extensionBuffer.capacity())
            .typeId(WS_TYPE_ID).protocol("chat").scheme("https").authority("example.com:443").path("/caf\u00e9")
            .build();
        BeginFW built = new BeginFW.Builder().wrap(buffer, 0, buffer.capacity())
            .routeId(1L).streamId(2L).timestamp(3L).traceId(4L).authorization(5L).affinity(6L)
            .extension(extensionBuffer, 0, beginEx.limit())
            .build();

        BeginFW begin = new BeginFW().wrap(buffer, 0, built.limit());
        OctetsFW extension = begin.extension();
        // The reader is bounded by the frame's extension window, not by the frame's end.
        WsBeginExFW readEx = new WsBeginExFW().wrap(extension.buffer(), extension.offset(), extension.limit());

        assertEquals(1L, begin.routeId());
        assertEquals(2L, begin.streamId());
        assertEquals(3L, begin.timestamp());
        assertEquals(4L, begin.traceId());
        assertEquals(5L, begin.authorization());
        assertEquals(6L, begin.affinity());
        assertEquals(WS_TYPE_ID, readEx.typeId());
        assertEquals("chat", readEx.protocol().asString());
        assertEquals("https", readEx.scheme().asString());
        assertEquals("example.com:443", readEx.authority().asString());
        assertEquals("/caf\u00e9", readEx.path().asString());
        // Shows that the begin extension ends exactly where the extension octets end, with nothing
        // left over after path.
        assertEquals(extension.limit(), readEx.limit());
    }

    @Test
    public void shouldWriteAndReadDataEx()
    {
        MutableDirectBuffer info = new UnsafeBuffer(new byte[] { 0x0a, 0x0b });
        int limit = new WsDataExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .typeId(WS_TYPE_ID).flags(0x81).info(info, 0, 2)
            .build()
            .limit();

        WsDataExFW dataEx = new WsDataExFW().wrap(buffer, 0, limit);

        assertEquals(WS_TYPE_ID, dataEx.typeId());
        assertEquals(0x81, dataEx.flags());
        // The info octets have no length field of their own, so their size is read as limit minus
        // offset.
        assertEquals(2, dataEx.info().limit() - dataEx.info().offset());
        // Checks the second octet, so an off-by-one offset would show up as a failure.
        assertEquals(0x0b, dataEx.info().buffer().getByte(dataEx.info().offset() + 1));
    }

    @Test
    public void shouldWriteAndReadEndEx()
    {
        int limit = new WsEndExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .typeId(WS_TYPE_ID).code((short) 1001).reason("going away")
            .build()
            .limit();

        WsEndExFW endEx = new WsEndExFW().wrap(buffer, 0, limit);

        assertEquals(WS_TYPE_ID, endEx.typeId());
        // The code is compared with the int 1001, so this also checks that the short is read back
        // with its value intact.
        assertEquals(1001, endEx.code());
        assertEquals("going away", endEx.reason().asString());
    }

    @Test
    public void shouldWriteAndReadAbortWithoutExtension()
    {
        // Fills the buffer with 0x55 so that any field the builder leaves unwritten would read
        // back as that pattern instead of 0.
        buffer.setMemory(0, buffer.capacity(), (byte) 0x55);
        int limit = new AbortFW.Builder().wrap(buffer, 0, buffer.capacity())
            .routeId(1L).streamId(2L).traceId(4L)
            .build()
            .limit();

        AbortFW abort = new AbortFW().wrap(buffer, 0, limit);

        assertEquals(1L, abort.routeId());
        assertEquals(2L, abort.streamId());
        // Timestamp was never set; reading 0 means the builder wrote a value for it rather than
        // leaving the fill pattern in place.
        assertEquals(0L, abort.timestamp());
        assertEquals(4L, abort.traceId());
        assertEquals(0L, abort.authorization());
        // With no extension, the extension starts at the frame's limit and is empty.
        assertEquals(abort.limit(), abort.extension().offset());
    }

    @Test
    public void shouldRefuseValuesOutOfRange()
    {
        WsDataExFW.Builder dataEx = new WsDataExFW.Builder().wrap(buffer, 0, buffer.capacity()).typeId(WS_TYPE_ID);
        // Flags must fit in an unsigned byte: 0x100 is one past 255 and -1 is below 0.
        assertThrows(IllegalArgumentException.class, () -> dataEx.flags(0x100));
        assertThrows(IllegalArgumentException.class, () -> dataEx.flags(-1));

        WsEndExFW.Builder endEx = new WsEndExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .typeId(WS_TYPE_ID).code((short) 1000);
        // 256 ASCII characters are 256 octets, one past the 255-octet cap of a string.
        assertThrows(IllegalArgumentException.class, () -> endEx.reason("x".repeat(256)));
        // 255 octets are the largest accepted reason, and they read back at full length.
        assertEquals(255, endEx.reason("x".repeat(255)).build().reason().asString().length());

        // A 10-octet window cannot hold the type id, the code and "too long" together, so the
        // builder throws IndexOutOfBoundsException; the length is under 255, so it is not
        // IllegalArgumentException.
        WsEndExFW.Builder shortEndEx = new WsEndExFW.Builder().wrap(buffer, 0, 10)
            .typeId(WS_TYPE_ID).code((short) 1000);
        assertThrows(IndexOutOfBoundsException.class, () -> shortEndEx.reason("too long"));
    }

    @Test
    public void shouldRefuseTruncatedBeginEx()
    {
        int limit = new WsBeginExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .typeId(WS_TYPE_ID).protocol("chat").scheme("wss").authority("example.com").path("/")
            .build()
            .limit();

        // Every prefix shorter than the full encoding is tried, from 0 octets up to limit - 1, so
        // the cut falls inside each field in turn, length octets included.
        for (int length = 0; length < limit; length++)
        {
            // A view of only the first length octets, so capacity() is the cut point and nothing
            // past it can be read.
            final UnsafeBuffer truncated = new UnsafeBuffer(buffer, 0, length);
            assertNull(new WsBeginExFW().tryWrap(truncated, 0, truncated.capacity()));
            // The same cut must make wrap throw where tryWrap returned null.
            assertThrows(IndexOutOfBoundsException.class, () -> new WsBeginExFW().wrap(truncated, 0, truncated.capacity()));
        }
    }
}
