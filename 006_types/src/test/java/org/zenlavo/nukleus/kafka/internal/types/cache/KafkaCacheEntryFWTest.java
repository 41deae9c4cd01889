/*
 * Round-trip tests for KafkaCacheEntryFW. Each test builds an entry into a 256-byte buffer through
 * the fluent Builder, takes build().limit() as the encoded end, and reads the entry back with a
 * fresh flyweight wrapped over exactly that range. One test fills every field, including a header
 * with no value, and probes truncated input. The other leaves several fields unset and checks the
 * defaults and null forms that come back.
 */
package org.zenlavo.nukleus.kafka.internal.types.cache;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.Assert.assertThat;
import static org.zenlavo.nukleus.kafka.internal.types.KafkaOctets.bytes;
import static org.zenlavo.nukleus.kafka.internal.types.KafkaOctets.string;

import java.util.ArrayList;
import java.util.List;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;
import org.zenlavo.nukleus.kafka.internal.types.OctetsFW;

public class KafkaCacheEntryFWTest
{
    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[256]);

    @Test
    public void shouldWriteAndReadCacheEntry()
    {
        int limit = new KafkaCacheEntryFW.Builder().wrap(buffer, 0, buffer.capacity())
            .offset$(12L).timestamp(1000L).ownerId(3L).sequence(4).ancestor(11L).descendant(-1L).flags(1)
            .deltaPosition(-1)
            .key(k -> k.length(3).value(bytes("key"), 0, 3))
            .value(bytes("value"), 0, 5)
            .headersItem(h -> h.nameLen(2).name(bytes("h1"), 0, 2).valueLen(2).value(bytes("v1"), 0, 2))
            .headersItem(h -> h.nameLen(2).name(bytes("h2"), 0, 2).valueLen(-1).value((OctetsFW) null))
            .build().limit();

        // tryWrap returns the flyweight here because the window ends exactly at the builder's
        // limit.
        KafkaCacheEntryFW entry = new KafkaCacheEntryFW().tryWrap(buffer, 0, limit);

        assertThat(entry.offset$(), equalTo(12L));
        assertThat(entry.toString(), startsWith("KAFKA_CACHE_ENTRY [offset=12,"));
        assertThat(entry.ancestor(), equalTo(11L));
        assertThat(entry.flags(), equalTo(1));
        assertThat(string(entry.key().value()), equalTo("key"));
        assertThat(entry.valueLen(), equalTo(5));
        assertThat(string(entry.value()), equalTo("value"));
        List<String> headers = new ArrayList<>();
        // h.value() is null for the valueLen -1 header, so it is tested before string() is called,
        // which would otherwise dereference null.
        entry.headers().forEach(h -> headers.add(string(h.name()) + "=" + (h.value() == null ? null : string(h.value()))));
        assertThat(headers, contains("h1=v1", "h2=null"));
        // A window one byte short of the builder's limit must make tryWrap return null rather than
        // a partial entry.
        assertThat(new KafkaCacheEntryFW().tryWrap(buffer, 0, limit - 1), nullValue());

        // An entry received up to the end of its key is refused before its value length is read.
        int keyLimit = entry.key().limit();
        // The view is only keyLimit bytes long, so any read past the key would fall outside it.
        assertThat(new KafkaCacheEntryFW().tryWrap(new UnsafeBuffer(buffer, 0, keyLimit), 0, keyLimit), nullValue());
    }

    @Test
    public void shouldWriteAndReadCacheEntryWithNullValue()
    {
        int limit = new KafkaCacheEntryFW.Builder().wrap(buffer, 0, buffer.capacity())
            .offset$(12L).timestamp(1000L).ownerId(3L).sequence(4).ancestor(11L).descendant(-1L)
            .key(k -> k.length(-1).value((OctetsFW) null))
            .value((OctetsFW) null)
            .build().limit();

        // Plain wrap is used here because the encoded entry is known to be complete.
        KafkaCacheEntryFW entry = new KafkaCacheEntryFW().wrap(buffer, 0, limit);

        // deltaPosition was never set on this builder, so -1 is the default written for it.
        assertThat(entry.deltaPosition(), equalTo(-1));
        assertThat(entry.key().value(), nullValue());
        assertThat(entry.valueLen(), equalTo(-1));
        assertThat(entry.value(), nullValue());
        // With no headersItem calls, the header array is written empty, with zero fields.
        assertThat(entry.headers().fieldCount(), equalTo(0));
    }
}
