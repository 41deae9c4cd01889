/*
 * Round-trips the AMQP stream extensions data-ex and flush-ex. Each is written with its builder
 * into a shared 1024-byte buffer, reread with tryWrap up to the built limit and checked field by
 * field. The data-ex and flush-ex tests also pass a limit one byte short and expect tryWrap to
 * return null. Other tests cover a 'to' address past 128 octets and copying a binary message id
 * from one builder into another, and a local text helper decodes binary bytes as UTF-8.
 */
package org.zenlavo.nukleus.amqp.internal.types.stream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;
import org.zenlavo.nukleus.amqp.internal.types.AmqpBinaryFW;
import org.zenlavo.nukleus.amqp.internal.types.AmqpBodyKind;
import org.zenlavo.nukleus.amqp.internal.types.AmqpCapabilities;
import org.zenlavo.nukleus.amqp.internal.types.AmqpMessageIdFW;
import org.zenlavo.nukleus.amqp.internal.types.AmqpPropertiesFW;

public class AmqpDataExFWTest
{
    /**
     * JUnit 4 creates a new test instance per test method, so each test starts with a zeroed
     * buffer.
     */
    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[1024]);

    @Test
    public void shouldWriteAndReadDataEx()
    {
        // The built limit marks the end of the encoded extension, and it is the only length the
        // reader is given.
        int limit = new AmqpDataExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .typeId(0x41)
            .deliveryTag(t -> t.bytes(b -> b.set("tag".getBytes(UTF_8))))
            .messageFormat(0L)
            .flags(3)
            .annotationsItem(a -> a.key("x-opt-partition").value(v -> v.bytes(b -> b.set("7".getBytes(UTF_8)))))
            .properties(p -> p.messageId(m -> m.stringtype("id-1")).to("queue://out").subject("greeting"))
            .applicationPropertiesItem(a -> a.key("color").value(v -> v.bytes(b -> b.set("red".getBytes(UTF_8)))))
            .applicationPropertiesItem(a -> a.key("size").value(v -> v.bytes(b -> b.set("L".getBytes(UTF_8)))))
            .bodyKind(b -> b.set(AmqpBodyKind.VALUE_STRING8))
            .build()
            .limit();

        AmqpDataExFW dataEx = new AmqpDataExFW().tryWrap(buffer, 0, limit);

        assertThat(dataEx.typeId(), equalTo(0x41));
        assertThat(text(dataEx.deliveryTag()), equalTo("tag"));
        assertThat(dataEx.messageFormat(), equalTo(0L));
        assertThat(dataEx.flags(), equalTo(3));
        // Annotations are joined as key=value with no separator, since exactly one is written.
        StringBuilder annotations = new StringBuilder();
        dataEx.annotations().forEach(a -> annotations.append(a.key().asString()).append('=').append(text(a.value())));
        assertThat(annotations.toString(), equalTo("x-opt-partition=7"));
        AmqpPropertiesFW properties = dataEx.properties();
        assertThat(properties.messageId().stringtype().asString(), equalTo("id-1"));
        assertThat(properties.to().asString(), equalTo("queue://out"));
        assertThat(properties.subject().asString(), equalTo("greeting"));
        // replyTo was never set, so hasReplyTo must report it as absent.
        assertThat(properties.hasReplyTo(), is(false));
        StringBuilder applicationProperties = new StringBuilder();
        // Items come back in write order, and a ';' follows each one, giving "color=red;size=L;".
        dataEx.applicationProperties().forEach(a ->
            applicationProperties.append(a.key().asString()).append('=').append(text(a.value())).append(';'));
        assertThat(dataEx.applicationProperties().fieldCount(), equalTo(2));
        assertThat(applicationProperties.toString(), equalTo("color=red;size=L;"));
        assertThat(dataEx.bodyKind().get(), is(AmqpBodyKind.VALUE_STRING8));
        // deferred was never set, so it reads as zero.
        assertThat(dataEx.deferred(), equalTo(0));
        // One byte short of the encoded length, the reader must refuse the bytes by returning null
        // rather than throwing.
        assertThat(new AmqpDataExFW().tryWrap(buffer, 0, limit - 1), nullValue());
    }

    @Test
    public void shouldReadStringsOf128OctetsAndMore()
    {
        String to = "queue://" + "q".repeat(200);
        int limit = new AmqpDataExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .typeId(0x41)
            .deliveryTag(t -> t.bytes(b -> b.set("tag".getBytes(UTF_8))))
            .messageFormat(0L)
            .flags(3)
            .properties(p -> p.to(to))
            .bodyKind(b -> b.set(AmqpBodyKind.VALUE_STRING8))
            .build()
            .limit();

        AmqpDataExFW dataEx = new AmqpDataExFW().tryWrap(buffer, 0, limit);

        assertThat(dataEx.properties().to().asString(), equalTo(to));
        // The reader's computed limit must equal the builder's, which shows the long string's
        // length was read back intact.
        assertThat(dataEx.limit(), equalTo(limit));
    }

    @Test
    public void shouldCopyMessageIdAfterItsKind()
    {
        // The copy goes into a separate 64-byte buffer, so it cannot share bytes with the source
        // id.
        MutableDirectBuffer copyBuffer = new UnsafeBuffer(new byte[64]);
        AmqpMessageIdFW messageId = new AmqpMessageIdFW.Builder().wrap(buffer, 0, buffer.capacity())
            .binary(b -> b.bytes(o -> o.set("id-2".getBytes(UTF_8))))
            .build();

        // Copying the binary reader into a new builder must set both the kind and the bytes; both
        // are asserted below.
        AmqpMessageIdFW copy = new AmqpMessageIdFW.Builder().wrap(copyBuffer, 0, copyBuffer.capacity())
            .binary(messageId.binary())
            .build();

        assertThat(copy.kind(), equalTo(AmqpMessageIdFW.KIND_BINARY));
        // Decodes sizeof() bytes starting at the copied bytes' own offset, which should give the
        // original "id-2".
        assertThat(copy.binary().bytes().buffer().getStringWithoutLengthUtf8(
            copy.binary().bytes().offset(), copy.binary().bytes().sizeof()), equalTo("id-2"));
    }

    @Test
    public void shouldWriteAndReadFlushEx()
    {
        int limit = new AmqpFlushExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .typeId(0x41)
            .capabilities(c -> c.set(AmqpCapabilities.RECEIVE_ONLY))
            .build()
            .limit();

        AmqpFlushExFW flushEx = new AmqpFlushExFW().tryWrap(buffer, 0, limit);

        assertThat(flushEx.typeId(), equalTo(0x41));
        assertThat(flushEx.capabilities().get(), is(AmqpCapabilities.RECEIVE_ONLY));
        // A limit one byte short must again make tryWrap return null.
        assertThat(new AmqpFlushExFW().tryWrap(buffer, 0, limit - 1), nullValue());
    }

    /**
     * Decodes binary.length() bytes of UTF-8, starting at the bytes' offset in their buffer.
     */
    private static String text(
        AmqpBinaryFW binary)
    {
        DirectBuffer bytes = binary.bytes().buffer();
        return bytes.getStringWithoutLengthUtf8(binary.bytes().offset(), binary.length());
    }
}
