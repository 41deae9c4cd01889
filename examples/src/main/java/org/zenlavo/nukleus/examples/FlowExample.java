/*
 * Writes the two flow-control frames with their builders, a WINDOW granting credit and a SIGNAL
 * carrying extension octets, then reads each back as the receiving side would and prints it.
 */
package org.zenlavo.nukleus.examples;

import java.nio.charset.StandardCharsets;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.zenlavo.nukleus.flow.internal.types.OctetsFW;
import org.zenlavo.nukleus.flow.internal.types.stream.SignalFW;
import org.zenlavo.nukleus.flow.internal.types.stream.WindowFW;

public final class FlowExample
{
    public static void main(
        String[] args)
    {
        // Both frames share one buffer: the WINDOW at 0, then the SIGNAL starting where the WINDOW
        // ends.
        MutableDirectBuffer buffer = new UnsafeBuffer(new byte[256]);

        int windowLimit = new WindowFW.Builder().wrap(buffer, 0, buffer.capacity())
            .routeId(0x0001_0002L).streamId(3L).traceId(42L)
            .budgetId(7L).credit(65536).padding(16).minimum(1024).capabilities(0x01)
            .build()
            .limit();

        byte[] ext = "retry".getBytes(StandardCharsets.UTF_8);
        // Starting at windowLimit keeps the WINDOW's octets intact, so both frames can be read
        // afterwards.
        int signalLimit = new SignalFW.Builder().wrap(buffer, windowLimit, buffer.capacity())
            .routeId(0x0001_0002L).streamId(3L).timestamp(1_700_000_000_000L)
            .cancelId(9L).signalId(1)
            .extension(new UnsafeBuffer(ext), 0, ext.length)
            .build()
            .limit();

        // Each reader is bounded by its own frame's range, so the WINDOW reader cannot run into
        // the SIGNAL.
        WindowFW window = new WindowFW().wrap(buffer, 0, windowLimit);
        System.out.println(window);

        SignalFW signal = new SignalFW().wrap(buffer, windowLimit, signalLimit);
        OctetsFW extension = signal.extension();
        System.out.println(signal);
        // The extension's length is its limit minus its offset: "retry" is 5 octets, decoded as
        // UTF-8.
        System.out.format("  extension: \"%s\"%n",
            extension.buffer().getStringWithoutLengthUtf8(extension.offset(), extension.limit() - extension.offset()));

        // The WINDOW's range is cut by one octet; %s prints whatever tryWrap returns, "null" if it
        // refuses the range.
        System.out.format("a WINDOW cut to %d octets: %s%n", windowLimit - 1, new WindowFW().tryWrap(buffer, 0, windowLimit - 1));
    }

    private FlowExample()
    {
    }
}
