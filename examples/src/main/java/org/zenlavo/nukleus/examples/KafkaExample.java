/*
 * Writes a Kafka record (key, value, one header, varint lengths) after its record batch with the
 * fetch codec builders, and a merged stream begin extension with a key filter; reads both back
 * and shows that a record cut short is refused.
 */
package org.zenlavo.nukleus.examples;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.zenlavo.nukleus.kafka.internal.types.OctetsFW;
import org.zenlavo.nukleus.kafka.internal.types.codec.fetch.HeaderFW;
import org.zenlavo.nukleus.kafka.internal.types.codec.fetch.RecordBatchFW;
import org.zenlavo.nukleus.kafka.internal.types.codec.fetch.RecordFW;
import org.zenlavo.nukleus.kafka.internal.types.stream.KafkaMergedBeginExFW;

public final class KafkaExample
{
    public static void main(
        String[] args)
    {
        // The batch, the record and the header are written back to back; each builder starts at
        // the previous one's limit.
        MutableDirectBuffer buffer = new UnsafeBuffer(new byte[256]);

        // Every batch field is written as passed, including length 0 and crc 0.
        int limit = new RecordBatchFW.Builder().wrap(buffer, 0, buffer.capacity())
            .firstOffset(10L).length(0).leaderEpoch(0).magic((byte) 2).crc(0).attributes((short) 0)
            .lastOffsetDelta(0).firstTimestamp(1000L).maxTimestamp(1000L).producerId(-1L).producerEpoch((short) -1)
            .firstSequence(-1).recordCount(1)
            .build().limit();
        // 23 counts the octets after the record's length field: attributes 1, timestamp delta 1,
        // offset delta 1, key length 1, key 5, value length 1, value 7, header count 1, and the
        // header that follows (key length 1, key 2, value length 1, value 1), each small varint
        // taking one octet.
        limit = new RecordFW.Builder().wrap(buffer, limit, buffer.capacity())
            .length(23).attributes((byte) 0).timestampDelta(0).offsetDelta(0)
            .keyLen(5).key(bytes("order"), 0, 5)
            .valueLen(7).value(bytes("shipped"), 0, 7)
            .headerCount(1)
            .build().limit();
        // The header is written by its own builder after the record, so record.limit() ends before
        // it even though the record's length counts it.
        limit = new HeaderFW.Builder().wrap(buffer, limit, buffer.capacity())
            .keyLen(2).key(bytes("id"), 0, 2).valueLen(1).value(bytes("7"), 0, 1)
            .build().limit();

        RecordBatchFW batch = new RecordBatchFW().wrap(buffer, 0, limit);
        // The readers are chained: each one is wrapped where the previous one ends, with the
        // shared end limit as its bound.
        RecordFW record = new RecordFW().wrap(buffer, batch.limit(), limit);
        HeaderFW header = new HeaderFW().wrap(buffer, record.limit(), limit);
        System.out.format("batch firstOffset=%d records=%d%n", batch.firstOffset(), batch.recordCount());
        System.out.format("record key=%s value=%s header %s=%s%n",
            string(record.key()), string(record.value()), string(header.key()), string(header.value()));
        // The record's range is cut by one octet; %s prints whatever tryWrap returns, "null" if it
        // refuses the range.
        System.out.format("record cut short: %s%n", new RecordFW().tryWrap(buffer, batch.limit(), record.limit() - 1));

        // Reuses the buffer from offset 0, which overwrites batch, record and header; their
        // readers are not used after this.
        limit = new KafkaMergedBeginExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .topic("orders")
            .partitionsItem(p -> p.partitionId(0).partitionOffset(-2L))
            .filtersItem(f -> f.conditionsItem(c -> c.key(k -> k.length(5).value(bytes("order"), 0, 5))))
            .build().limit();
        KafkaMergedBeginExFW beginEx = new KafkaMergedBeginExFW().wrap(buffer, 0, limit);
        // capabilities and deltaType are not set by the builder above, so the printed values are
        // what the reader reports when they are absent.
        System.out.format("merged begin topic=%s capabilities=%s partitions=%d filters=%d deltaType=%s%n",
            beginEx.topic().asString(), beginEx.capabilities(), beginEx.partitions().fieldCount(),
            beginEx.filters().fieldCount(), beginEx.deltaType());
    }

    private static DirectBuffer bytes(
        String value)
    {
        // Wraps the UTF-8 encoding of the string, so the lengths passed at the call sites are
        // octet counts.
        return new UnsafeBuffer(value.getBytes(UTF_8));
    }

    private static String string(
        OctetsFW octets)
    {
        // Decodes sizeof() octets from the start of the window as UTF-8.
        return octets.buffer().getStringWithoutLengthUtf8(octets.offset(), octets.sizeof());
    }

    private KafkaExample()
    {
    }
}
