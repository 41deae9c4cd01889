/*
 * Exercises the Kafka stream extension flyweights: fetch, merged, produce, describe and meta begin
 * extensions; the data extension union, which holds one of those kinds after a typeId; merged and
 * produce flush extensions; and a reset extension. Each test builds into one 1024-byte buffer from
 * offset 0, wraps a reader over the built limit and compares fields. Nested arrays are often
 * rendered to strings with describe() and headers() so whole lists can be matched in order. The
 * checks also cover values builders fill in when a field is never set, absent keys and header
 * values marked by length -1, and copying a union branch into a new buffer.
 */
package org.zenlavo.nukleus.kafka.internal.types.stream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThat;
import static org.zenlavo.nukleus.kafka.internal.types.KafkaOctets.bytes;
import static org.zenlavo.nukleus.kafka.internal.types.KafkaOctets.string;

import java.util.ArrayList;
import java.util.List;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;
import org.zenlavo.nukleus.kafka.internal.types.Array32FW;
import org.zenlavo.nukleus.kafka.internal.types.KafkaCapabilities;
import org.zenlavo.nukleus.kafka.internal.types.KafkaConditionFW;
import org.zenlavo.nukleus.kafka.internal.types.KafkaDeltaType;
import org.zenlavo.nukleus.kafka.internal.types.KafkaHeaderFW;
import org.zenlavo.nukleus.kafka.internal.types.KafkaSkip;
import org.zenlavo.nukleus.kafka.internal.types.KafkaValueMatchFW;
import org.zenlavo.nukleus.kafka.internal.types.OctetsFW;

public class KafkaStreamExTest
{
    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[1024]);

    @Test
    public void shouldWriteAndReadFetchBeginExWithFilterOfEachCondition()
    {
        // The single filter holds four conditions, one of each kind describe() handles: a key, a
        // header, a not wrapping a key, and a headers condition with a value match followed by a
        // skip.
        int limit = new KafkaFetchBeginExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .topic("orders")
            .partition(p -> p.partitionId(1).partitionOffset(42L))
            .filtersItem(f -> f
                .conditionsItem(c -> c.key(k -> k.length(3).value(bytes("key"), 0, 3)))
                .conditionsItem(c -> c.header(h -> h.nameLen(4).name(bytes("name"), 0, 4).valueLen(5).value(bytes("value"), 0, 5)))
                .conditionsItem(c -> c.not(n -> n.condition(nc -> nc.key(k -> k.length(2).value(bytes("no"), 0, 2)))))
                .conditionsItem(c -> c.headers(h -> h.nameLen(3).name(bytes("tag"), 0, 3)
                    .valuesItem(v -> v.value(m -> m.length(1).value(bytes("a"), 0, 1)))
                    .valuesItem(v -> v.skip(s -> s.set(KafkaSkip.SKIP_MANY))))))
            .deltaType(d -> d.set(KafkaDeltaType.JSON_PATCH))
            .build().limit();

        // tryWrap over the exact built limit must succeed. The same call with the window cut by
        // one byte must return null.
        KafkaFetchBeginExFW beginEx = new KafkaFetchBeginExFW().tryWrap(buffer, 0, limit);

        assertThat(beginEx.topic().asString(), equalTo("orders"));
        assertThat(beginEx.partition().partitionId(), equalTo(1));
        assertThat(beginEx.partition().partitionOffset(), equalTo(42L));
        // latestOffset was never set, so -1 is the value the builder fills in.
        assertThat(beginEx.partition().latestOffset(), equalTo(-1L));
        assertThat(beginEx.deltaType().get(), equalTo(KafkaDeltaType.JSON_PATCH));
        assertThat(beginEx.filters().fieldCount(), equalTo(1));
        List<String> conditions = new ArrayList<>();
        // The conditions of every filter are flattened into one list in encoding order, with
        // describe() rendering each.
        beginEx.filters().forEach(f -> f.conditions().forEach(c -> conditions.add(describe(c))));
        // The nested condition prints as "not(key=no)" because describe() recurses into the
        // wrapped condition.
        assertThat(conditions, contains("key=key", "header=name:value", "not(key=no)", "headers=tag[a, skip many]"));
        assertThat(new KafkaFetchBeginExFW().tryWrap(buffer, 0, limit - 1), nullValue());
    }

    @Test
    public void shouldWriteAndReadFetchDataExWithDeltaAndHeaders()
    {
        // Calling fetch on the builder selects the union branch that follows the typeId.
        int limit = new KafkaDataExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .typeId(7)
            .fetch(f -> f
                .deferred(0).timestamp(1000L).headersSizeMax(16)
                .partition(p -> p.partitionId(1).partitionOffset(42L).latestOffset(50L))
                .key(k -> k.length(3).value(bytes("key"), 0, 3))
                .delta(d -> d.type(t -> t.set(KafkaDeltaType.JSON_PATCH)).ancestorOffset(41L))
                .headersItem(h -> h.nameLen(1).name(bytes("h"), 0, 1).valueLen(1).value(bytes("v"), 0, 1)))
            .build().limit();

        KafkaDataExFW dataEx = new KafkaDataExFW().wrap(buffer, 0, limit);

        assertThat(dataEx.typeId(), equalTo(7));
        // The kind is fixed by which branch method the builder called, here fetch.
        assertThat(dataEx.kind(), equalTo(KafkaDataExFW.KIND_FETCH));
        KafkaFetchDataExFW fetch = dataEx.fetch();
        assertThat(fetch.timestamp(), equalTo(1000L));
        assertThat(fetch.headersSizeMax(), equalTo(16));
        assertThat(fetch.partition().latestOffset(), equalTo(50L));
        assertThat(string(fetch.key().value()), equalTo("key"));
        assertThat(fetch.delta().type().get(), equalTo(KafkaDeltaType.JSON_PATCH));
        assertThat(fetch.delta().ancestorOffset(), equalTo(41L));
        // headers() renders each header as name:value, so the one header gives "h:v".
        assertThat(headers(fetch.headers()), contains("h:v"));
        // The fetch branch ends where the whole data extension ends, so nothing trails the union.
        assertThat(fetch.limit(), equalTo(limit));
    }

    @Test
    public void shouldWriteAndReadMergedBeginDataAndFlushEx()
    {
        // capabilities and deltaType are never set here, so the reads below return the builder's
        // defaults, PRODUCE_AND_FETCH and NONE.
        int limit = new KafkaMergedBeginExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .topic("orders")
            .partitionsItem(p -> p.partitionId(0).partitionOffset(1L))
            .partitionsItem(p -> p.partitionId(1).partitionOffset(2L))
            .filtersItem(f -> f.conditionsItem(c -> c.key(k -> k.length(1).value(bytes("k"), 0, 1))))
            .build().limit();

        KafkaMergedBeginExFW beginEx = new KafkaMergedBeginExFW().wrap(buffer, 0, limit);
        assertThat(beginEx.capabilities().get(), equalTo(KafkaCapabilities.PRODUCE_AND_FETCH));
        assertThat(beginEx.topic().asString(), equalTo("orders"));
        assertThat(beginEx.partitions().fieldCount(), equalTo(2));
        assertThat(beginEx.filters().fieldCount(), equalTo(1));
        assertThat(beginEx.deltaType().get(), equalTo(KafkaDeltaType.NONE));

        // A length of -1 with a null value encodes an absent key and an absent header value. Both
        // read back as null.
        limit = new KafkaDataExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .typeId(7)
            .merged(m -> m
                .timestamp(2000L)
                .partition(p -> p.partitionId(1).partitionOffset(2L))
                .progressItem(p -> p.partitionId(0).partitionOffset(1L))
                .progressItem(p -> p.partitionId(1).partitionOffset(3L))
                .key(k -> k.length(-1).value((OctetsFW) null))
                .headersItem(h -> h.nameLen(1).name(bytes("h"), 0, 1).valueLen(-1).value((OctetsFW) null)))
            .build().limit();

        KafkaDataExFW dataEx = new KafkaDataExFW().wrap(buffer, 0, limit);
        assertThat(dataEx.kind(), equalTo(KafkaDataExFW.KIND_MERGED));
        KafkaMergedDataExFW merged = dataEx.merged();
        assertThat(merged.timestamp(), equalTo(2000L));
        assertThat(merged.progress().fieldCount(), equalTo(2));
        // A key length of -1 yields a null value view, not empty octets.
        assertThat(merged.key().value(), nullValue());
        // delta was never set, so its type reads as NONE.
        assertThat(merged.delta().type().get(), equalTo(KafkaDeltaType.NONE));
        // headers() maps the null value to the text "null", so the expected entry is "h:null".
        assertThat(headers(merged.headers()), contains("h:null"));

        // Only progress is set. capabilities falls back to the same default as the begin
        // extension, and filters stays an empty array.
        limit = new KafkaMergedFlushExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .progressItem(p -> p.partitionId(0).partitionOffset(9L))
            .build().limit();

        KafkaMergedFlushExFW flushEx = new KafkaMergedFlushExFW().wrap(buffer, 0, limit);
        assertThat(flushEx.progress().fieldCount(), equalTo(1));
        assertThat(flushEx.capabilities().get(), equalTo(KafkaCapabilities.PRODUCE_AND_FETCH));
        assertThat(flushEx.filters().fieldCount(), equalTo(0));
    }

    @Test
    public void shouldCopyUnionBranchAfterItsKind()
    {
        // A second buffer keeps the copy apart from the source bytes that dataEx still views.
        MutableDirectBuffer copyBuffer = new UnsafeBuffer(new byte[256]);
        int limit = new KafkaDataExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .typeId(7)
            .merged(m -> m.timestamp(2000L).partition(p -> p.partitionId(1).partitionOffset(2L)))
            .build().limit();
        KafkaDataExFW dataEx = new KafkaDataExFW().wrap(buffer, 0, limit);

        // Passing the wrapped merged flyweight to merged() copies that branch into copyBuffer and
        // also sets the kind, as the kind check confirms.
        KafkaDataExFW copy = new KafkaDataExFW.Builder().wrap(copyBuffer, 0, copyBuffer.capacity())
            .typeId(7)
            .merged(dataEx.merged())
            .build();
        assertThat(copy.kind(), equalTo(KafkaDataExFW.KIND_MERGED));
        assertThat(copy.merged().timestamp(), equalTo(2000L));

        // This reuses buffer. dataEx is not read after this point, and the copy already lives in
        // copyBuffer.
        KafkaValueMatchFW match = new KafkaValueMatchFW.Builder().wrap(buffer, 0, buffer.capacity())
            .value(v -> v.length(1).value(bytes("v"), 0, 1))
            .build();
        // The same branch copy is done for KafkaValueMatchFW: the value branch is copied from
        // match, and the copy's kind becomes KIND_VALUE.
        KafkaValueMatchFW matchCopy = new KafkaValueMatchFW.Builder().wrap(copyBuffer, 0, copyBuffer.capacity())
            .value(match.value())
            .build();
        assertThat(matchCopy.kind(), equalTo(KafkaValueMatchFW.KIND_VALUE));
        assertThat(string(matchCopy.value().value()), equalTo("v"));
    }

    @Test
    public void shouldWriteAndReadProduceBeginDataAndFlushEx()
    {
        int limit = new KafkaProduceBeginExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .transaction("tx").producerId(8L).topic("orders").partition(p -> p.partitionId(2).partitionOffset(0L))
            .build().limit();

        KafkaProduceBeginExFW beginEx = new KafkaProduceBeginExFW().wrap(buffer, 0, limit);
        assertThat(beginEx.transaction().asString(), equalTo("tx"));
        assertThat(beginEx.producerId(), equalTo(8L));
        assertThat(beginEx.topic().asString(), equalTo("orders"));
        assertThat(beginEx.partition().partitionId(), equalTo(2));

        // crc32c gets 0xffffffff, the largest unsigned 32-bit value. The read-back expects the
        // same long, so the high bit must not come back as a sign.
        limit = new KafkaDataExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .typeId(7)
            .produce(p -> p
                .deferred(10).timestamp(3000L).sequence(4).crc32c(0xffff_ffffL)
                .key(k -> k.length(3).value(bytes("key"), 0, 3))
                .headersItem(h -> h.nameLen(1).name(bytes("h"), 0, 1).valueLen(2).value(bytes("v1"), 0, 2)))
            .build().limit();

        // The reader is wrapped inline, and only its produce branch is kept.
        KafkaProduceDataExFW produce = new KafkaDataExFW().wrap(buffer, 0, limit).produce();
        assertThat(produce.deferred(), equalTo(10));
        assertThat(produce.sequence(), equalTo(4));
        assertThat(produce.crc32c(), equalTo(0xffff_ffffL));
        assertThat(string(produce.key().value()), equalTo("key"));
        assertThat(headers(produce.headers()), contains("h:v1"));

        limit = new KafkaProduceFlushExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .partition(p -> p.partitionId(2).partitionOffset(5L))
            .build().limit();

        // Only the partition is set on the produce flush extension, and its offset 5 is read
        // straight back.
        assertThat(new KafkaProduceFlushExFW().wrap(buffer, 0, limit).partition().partitionOffset(), equalTo(5L));
    }

    @Test
    public void shouldWriteAndReadDescribeAndMetaBeginAndDataEx()
    {
        // configsItem with a String and UTF_8 appends each config name as a string item; the names
        // are read back in order.
        int limit = new KafkaDescribeBeginExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .topic("orders")
            .configsItem(c -> c.set("cleanup.policy", UTF_8))
            .configsItem(c -> c.set("retention.ms", UTF_8))
            .build().limit();

        List<String> names = new ArrayList<>();
        new KafkaDescribeBeginExFW().wrap(buffer, 0, limit).configs().forEach(c -> names.add(c.asString()));
        assertThat(names, contains("cleanup.policy", "retention.ms"));

        // The second config has a null value. asString renders it as null, so the expected entry
        // is "retention.ms=null".
        limit = new KafkaDataExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .typeId(7)
            .describe(d -> d
                .configsItem(c -> c.name("cleanup.policy").value("compact"))
                .configsItem(c -> c.name("retention.ms").value(null)))
            .build().limit();

        List<String> configs = new ArrayList<>();
        new KafkaDataExFW().wrap(buffer, 0, limit).describe().configs()
            .forEach(c -> configs.add(c.name().asString() + "=" + c.value().asString()));
        assertThat(configs, contains("cleanup.policy=compact", "retention.ms=null"));

        limit = new KafkaMetaBeginExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .topic("orders")
            .build().limit();
        assertThat(new KafkaMetaBeginExFW().wrap(buffer, 0, limit).topic().asString(), equalTo("orders"));

        // Each partition is rendered as partitionId@leaderId, so the order of the two items is
        // checked too.
        limit = new KafkaDataExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .typeId(7)
            .meta(m -> m
                .partitionsItem(p -> p.partitionId(0).leaderId(1))
                .partitionsItem(p -> p.partitionId(1).leaderId(2)))
            .build().limit();

        List<String> partitions = new ArrayList<>();
        new KafkaDataExFW().wrap(buffer, 0, limit).meta().partitions()
            .forEach(p -> partitions.add(p.partitionId() + "@" + p.leaderId()));
        assertThat(partitions, contains("0@1", "1@2"));
    }

    @Test
    public void shouldWriteAndReadResetEx()
    {
        // error(3) must read back unchanged alongside the typeId.
        int limit = new KafkaResetExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .typeId(7).error(3)
            .build().limit();

        KafkaResetExFW resetEx = new KafkaResetExFW().wrap(buffer, 0, limit);

        assertThat(resetEx.typeId(), equalTo(7));
        assertThat(resetEx.error(), equalTo(3));
    }

    private static String describe(
        KafkaConditionFW condition)
    {
        // Switches on the union kind. The three explicit cases return directly, and any other kind
        // is read as a headers condition.
        switch (condition.kind())
        {
        case KafkaConditionFW.KIND_KEY:
            return "key=" + string(condition.key().value());
        case KafkaConditionFW.KIND_HEADER:
            return "header=" + string(condition.header().name()) + ":" + string(condition.header().value());
        case KafkaConditionFW.KIND_NOT:
            // Recursion lets nested not conditions print as not(not(...)).
            return "not(" + describe(condition.not().condition()) + ")";
        default:
            List<String> values = new ArrayList<>();
            // A value match with kind KIND_VALUE prints its bytes as text. Any other match is a
            // skip, printed "skip many" for SKIP_MANY and "skip" for any other skip value.
            condition.headers().values().forEach(v -> values.add(v.kind() == KafkaValueMatchFW.KIND_VALUE
                ? string(v.value().value())
                : v.skip().get() == KafkaSkip.SKIP_MANY ? "skip many" : "skip"));
            // Concatenating the List uses its toString, so the values print in brackets, for
            // example "[a, skip many]".
            return "headers=" + string(condition.headers().name()) + values;
        }
    }

    private static List<String> headers(
        Array32FW<KafkaHeaderFW> headers)
    {
        List<String> strings = new ArrayList<>();
        // A null header value stays null and concatenates as "null"; any other value is decoded by
        // string().
        headers.forEach(h -> strings.add(string(h.name()) + ":" + (h.value() == null ? null : string(h.value()))));
        return strings;
    }
}
