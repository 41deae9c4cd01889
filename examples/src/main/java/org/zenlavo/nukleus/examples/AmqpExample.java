/*
 * Writes an AMQP 1.0 open performative and an amqp-value message section with the builders, reads
 * them back through AmqpPerformativeFW and AmqpSectionFW, and prints the fields.
 */
package org.zenlavo.nukleus.examples;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.zenlavo.nukleus.amqp.internal.types.codec.AmqpOpenFW;
import org.zenlavo.nukleus.amqp.internal.types.codec.AmqpPerformativeFW;
import org.zenlavo.nukleus.amqp.internal.types.codec.AmqpSectionFW;
import org.zenlavo.nukleus.amqp.internal.types.codec.AmqpStringFW;

public final class AmqpExample
{
    public static void main(
        String[] args)
    {
        // The three values go into the separate windows [0, 64), [64, 128) and [128, 256) of
        // scratch, so building one does not overwrite another that open still reads.
        MutableDirectBuffer scratch = new UnsafeBuffer(new byte[256]);
        AmqpStringFW containerId = new AmqpStringFW.Builder().wrap(scratch, 0, 64).set("example", UTF_8).build();
        AmqpStringFW greeting = new AmqpStringFW.Builder().wrap(scratch, 64, 128).set("hello, amqp", UTF_8).build();
        // channelMax is never set here, so the printed value is whatever the reader reports for a
        // field that is absent.
        AmqpOpenFW open = new AmqpOpenFW.Builder().wrap(scratch, 128, 256)
            .containerId(containerId)
            .maxFrameSize(65536L)
            .build();

        MutableDirectBuffer frame = new UnsafeBuffer(new byte[256]);
        // Writes the open into frame as a performative; limit is where the written performative
        // ends.
        int limit = new AmqpPerformativeFW.Builder().wrap(frame, 0, frame.capacity()).open(open).build().limit();
        // The window is exactly the written range; tryWrap would return null on a shorter one.
        AmqpPerformativeFW performative = new AmqpPerformativeFW().tryWrap(frame, 0, limit);
        System.out.format("%s (%d bytes): containerId=%s maxFrameSize=%d channelMax=%d%n",
            performative.kind(), limit, performative.open().containerId().asString(),
            performative.open().maxFrameSize(), performative.open().channelMax());

        // Reuses frame from offset 0, which overwrites the performative; performative still points
        // at frame, so it must not be read after this line.
        limit = new AmqpSectionFW.Builder().wrap(frame, 0, frame.capacity()).amqpValue(v -> v.setAsAmqpString(greeting))
            .build().limit();
        // Reads the section back over only the octets just written.
        AmqpSectionFW section = new AmqpSectionFW().tryWrap(frame, 0, limit);
        System.out.format("%s section (%d bytes): %s%n",
            section.kind(), limit, section.amqpValue().getAsAmqpString().asString());
    }

    private AmqpExample()
    {
    }
}
