/*
 * Writes and reads AMQP message sections. The first test lays out header, properties and
 * application-properties one after another in a single buffer, with a section-type marker before
 * each. It reads them back by passing each reader's limit into the next wrap. The other tests go
 * through the AmqpSectionFW union via the section helper, covering a data section and value
 * sections that hold a string, a long and a map.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.buffer;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.octets;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.string;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.text;

import java.util.function.Consumer;

import org.agrona.MutableDirectBuffer;
import org.junit.Test;

public class AmqpSectionFWTest
{
    @Test
    public void shouldWriteAndReadHeaderPropertiesAndApplicationProperties()
    {
        MutableDirectBuffer buffer = buffer();
        // Each builder wraps at the previous limit. The third argument is the maximum limit, so it
        // stays at the buffer capacity rather than becoming a remaining length.
        int limit = new AmqpSectionTypeFW.Builder().wrap(buffer, 0, buffer.capacity())
            .set(AmqpSectionType.HEADER).build().limit();
        limit = new AmqpHeaderFW.Builder().wrap(buffer, limit, buffer.capacity())
            .durable(1)
            .priority(4)
            .ttl(1000L)
            .build().limit();
        limit = new AmqpSectionTypeFW.Builder().wrap(buffer, limit, buffer.capacity())
            .set(AmqpSectionType.PROPERTIES).build().limit();
        // contentEncoding and groupId are skipped so their absence can be checked on read.
        limit = new AmqpMessagePropertiesFW.Builder().wrap(buffer, limit, buffer.capacity())
            .messageId(string("id-1"))
            .userId(octets("user"))
            .to(string("queue://out"))
            .subject(string("greeting"))
            .replyTo(string("queue://in"))
            .correlationId(string("id-0"))
            .contentType(string("text/plain"))
            .absoluteExpiryTime(1700000060000L)
            .creationTime(1700000000000L)
            .build().limit();
        limit = new AmqpSectionTypeFW.Builder().wrap(buffer, limit, buffer.capacity())
            .set(AmqpSectionType.APPLICATION_PROPERTIES).build().limit();
        AmqpStringFW hello = string("hello");
        // Keys are strings and values use the general value union; the value is set from a string
        // built in another buffer.
        limit = new AmqpMapFW.Builder<>(new AmqpStringFW(), new AmqpValueFW(), new AmqpStringFW.Builder(), new AmqpValueFW.Builder())
            .wrap(buffer, limit, buffer.capacity())
            .entry(k -> k.set("greeting", UTF_8), v -> v.setAsAmqpString(hello))
            .build().limit();

        // Reading repeats the write order: each wrap starts at the previous reader's limit and
        // stops at the total limit.
        AmqpSectionTypeFW type = new AmqpSectionTypeFW().tryWrap(buffer, 0, limit);
        assertThat(type.get(), is(AmqpSectionType.HEADER));
        AmqpHeaderFW header = new AmqpHeaderFW().tryWrap(buffer, type.limit(), limit);
        assertThat(header.durable(), equalTo(1));
        assertThat(header.priority(), equalTo(4));
        assertThat(header.ttl(), equalTo(1000L));

        type = new AmqpSectionTypeFW().tryWrap(buffer, header.limit(), limit);
        assertThat(type.get(), is(AmqpSectionType.PROPERTIES));
        AmqpMessagePropertiesFW properties = new AmqpMessagePropertiesFW().tryWrap(buffer, type.limit(), limit);
        assertThat(properties.messageId().asString(), equalTo("id-1"));
        assertThat(text(properties.userId()), equalTo("user"));
        assertThat(properties.to().asString(), equalTo("queue://out"));
        assertThat(properties.subject().asString(), equalTo("greeting"));
        assertThat(properties.replyTo().asString(), equalTo("queue://in"));
        assertThat(properties.correlationId().asString(), equalTo("id-0"));
        assertThat(properties.contentType().asString(), equalTo("text/plain"));
        assertThat(properties.hasContentEncoding(), is(false));
        assertThat(properties.absoluteExpiryTime(), equalTo(1700000060000L));
        assertThat(properties.creationTime(), equalTo(1700000000000L));
        assertThat(properties.hasGroupId(), is(false));

        type = new AmqpSectionTypeFW().tryWrap(buffer, properties.limit(), limit);
        assertThat(type.get(), is(AmqpSectionType.APPLICATION_PROPERTIES));
        AmqpMapFW<AmqpStringFW, AmqpValueFW> applicationProperties =
            new AmqpMapFW<>(new AmqpStringFW(), new AmqpValueFW()).tryWrap(buffer, type.limit(), limit);
        StringBuilder entries = new StringBuilder();
        applicationProperties.forEach((k, v) -> entries.append(k.asString()).append('=').append(v.getAsAmqpString().asString()));
        assertThat(entries.toString(), equalTo("greeting=hello"));
        // The map ends exactly at the total limit, so the three sections and their markers account
        // for every byte written.
        assertThat(applicationProperties.limit(), equalTo(limit));
    }

    @Test
    public void shouldWriteAndReadDataSection()
    {
        // The data section stores raw bytes, and text decodes them back for comparison.
        AmqpSectionFW section = section(s -> s.data(d -> d.set("payload".getBytes(UTF_8))));

        assertThat(section.kind(), is(AmqpDescribedType.DATA));
        assertThat(text(section.data()), equalTo("payload"));
    }

    @Test
    public void shouldWriteAndReadAmqpValueSectionsWithStringNumberAndMap()
    {
        AmqpStringFW hello = string("hello");
        MutableDirectBuffer scratch = buffer();
        // A max limit of 16 bytes is enough for a long in any of its encodings.
        AmqpLongFW number = new AmqpLongFW.Builder().wrap(scratch, 0, 16).set(-1234567890123L).build();
        MutableDirectBuffer mapBuffer = buffer();
        // Both keys and values use the value union, so one map holds a string key and a long
        // value.
        AmqpMapFW<AmqpValueFW, AmqpValueFW> map =
            new AmqpMapFW.Builder<>(new AmqpValueFW(), new AmqpValueFW(), new AmqpValueFW.Builder(), new AmqpValueFW.Builder())
                .wrap(mapBuffer, 0, mapBuffer.capacity())
                .entry(k -> k.setAsAmqpString(hello), v -> v.setAsAmqpLong(number))
                .build();

        AmqpValueFW string = section(s -> s.amqpValue(v -> v.setAsAmqpString(hello))).amqpValue();
        // "hello" is short enough for the string form with a one-byte length.
        assertThat(string.kind(), is(AmqpType.STRING1));
        assertThat(string.getAsAmqpString().asString(), equalTo("hello"));

        AmqpValueFW value = section(s -> s.amqpValue(v -> v.setAsAmqpLong(number))).amqpValue();
        // -1234567890123 does not fit in one byte, so the full eight-byte long form is used.
        assertThat(value.kind(), is(AmqpType.LONG8));
        assertThat(value.getAsAmqpLong().get(), equalTo(-1234567890123L));

        AmqpSectionFW section = section(s -> s.amqpValue(v -> v.setAsAmqpMap(map)));
        assertThat(section.kind(), is(AmqpDescribedType.VALUE));
        // A one-entry map is small enough for the map form with a one-byte size.
        assertThat(section.amqpValue().kind(), is(AmqpType.MAP1));
        StringBuilder entries = new StringBuilder();
        section.amqpValue().amqpMap().forEach((k, v) ->
            entries.append(k.getAsAmqpString().asString()).append('=').append(v.getAsAmqpLong().get()));
        assertThat(entries.toString(), equalTo("hello=-1234567890123"));
    }

    /**
     * Writes one section into a fresh buffer and wraps a reader over exactly the encoded bytes;
     * tryWrap returns null if those bytes do not form a whole section.
     */
    private static AmqpSectionFW section(
        Consumer<AmqpSectionFW.Builder> mutator)
    {
        MutableDirectBuffer buffer = buffer();
        AmqpSectionFW.Builder builder = new AmqpSectionFW.Builder().wrap(buffer, 0, buffer.capacity());
        mutator.accept(builder);
        int limit = builder.build().limit();
        return new AmqpSectionFW().tryWrap(buffer, 0, limit);
    }
}
