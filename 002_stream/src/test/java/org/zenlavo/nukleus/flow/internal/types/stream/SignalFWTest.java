/*
 * Round-trips SignalFW through its builder and reader: the fixed fields are written by chained
 * setters, extension octets follow them, and the reader returns each field from the same bytes.
 * The tests cover a nonzero start offset and unset fields reading as zero. They also cover copying
 * an extension from an OctetsFW, and refusing a window one byte too short, whether through tryWrap
 * (null), wrap (exception) or the builder (exception).
 */
package org.zenlavo.nukleus.flow.internal.types.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;
import org.zenlavo.nukleus.flow.internal.types.OctetsFW;

public class SignalFWTest
{
    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[128]);

    @Test
    public void shouldWriteAndReadSignalWithExtension()
    {
        byte[] octets = "ext".getBytes(StandardCharsets.US_ASCII);

        // Starting at offset 4 shows the fields are placed relative to the offset, not from buffer
        // index 0.
        int limit = new SignalFW.Builder().wrap(buffer, 4, buffer.capacity())
            .routeId(1L).streamId(2L).timestamp(3L).traceId(4L).authorization(5L)
            .cancelId(6L).signalId(7)
            .extension(new UnsafeBuffer(octets), 0, octets.length)
            .build()
            .limit();

        SignalFW signal = new SignalFW().wrap(buffer, 4, limit);
        OctetsFW extension = signal.extension();

        // 4 bytes of lead offset, 52 bytes of fixed fields and 3 extension bytes give a limit of
        // 59.
        assertEquals(4 + 52 + 3, limit);
        assertEquals(1L, signal.routeId());
        assertEquals(2L, signal.streamId());
        assertEquals(3L, signal.timestamp());
        assertEquals(4L, signal.traceId());
        assertEquals(5L, signal.authorization());
        assertEquals(6L, signal.cancelId());
        assertEquals(7, signal.signalId());
        // The extension spans limit minus offset, here the 3 ASCII bytes of "ext".
        assertEquals("ext", extension.buffer().getStringWithoutLengthAscii(extension.offset(),
                                                                            extension.limit() - extension.offset()));
    }

    @Test
    public void shouldCopyExtensionAndDefaultToNone()
    {
        // maxLimit 64 keeps the first signal within bytes 0..63, so the second one can start at 64
        // without overlapping it.
        SignalFW first = new SignalFW.Builder().wrap(buffer, 0, 64)
            .routeId(1L).streamId(2L).cancelId(6L).signalId(7)
            .build();

        assertEquals(0L, first.timestamp());
        assertEquals(0L, first.authorization());
        // With no extension written, the extension begins exactly where the signal ends.
        assertEquals(first.limit(), first.extension().offset());

        MutableDirectBuffer ext = new UnsafeBuffer(new byte[] { 1, 2 });
        // The octets are built over ext itself, copying bytes 0..1 onto themselves, so the reader
        // covers {1, 2}.
        OctetsFW octets = new OctetsFW.Builder().wrap(ext, 0, 2).set(ext, 0, 2).build();
        SignalFW second = new SignalFW.Builder().wrap(buffer, 64, buffer.capacity())
            .routeId(1L).streamId(2L).cancelId(6L).signalId(7).extension(octets)
            .build();

        assertEquals(2, second.extension().limit() - second.extension().offset());
        // The second extension byte reading 2 shows the bytes were copied, not just the length.
        assertEquals(2, second.extension().buffer().getByte(second.extension().offset() + 1));
    }

    @Test
    public void shouldRefuseShortBuffer()
    {
        int limit = new SignalFW.Builder().wrap(buffer, 0, buffer.capacity())
            .routeId(1L).streamId(2L).cancelId(6L).signalId(7)
            .build()
            .limit();

        // limit - 1 is one byte short of the encoded signal.
        assertNull(new SignalFW().tryWrap(buffer, 0, limit - 1));
        assertThrows(IndexOutOfBoundsException.class, () -> new SignalFW().wrap(buffer, 0, limit - 1));
        // maxLimit equals the size of the signal without an extension, so even one extension byte
        // runs past it and must throw.
        assertThrows(IndexOutOfBoundsException.class, () -> new SignalFW.Builder().wrap(buffer, 0, limit)
            .routeId(1L).streamId(2L).cancelId(6L).signalId(7)
            .extension(buffer, 0, 1));
    }
}
