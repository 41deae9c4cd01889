/*
 * Round-trip tests for the fetch request and response flyweights and for the record encoding
 * inside a fetch response. Messages are laid down piece by piece in one 512-byte buffer: each
 * builder wraps at the previous build().limit(), and readers walk the same chain by wrapping each
 * flyweight at the limit of the one before. Each walk finishes by asserting that it ended exactly
 * at the written limit. The record tests also pin how absent keys and values are written, how a
 * record's length relates to its bytes, and that truncated or mismatched input is refused.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.fetch;

import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThat;
import static org.zenlavo.nukleus.kafka.internal.types.KafkaOctets.bytes;
import static org.zenlavo.nukleus.kafka.internal.types.KafkaOctets.string;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;

public class FetchTest
{
    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[512]);

    @Test
    public void shouldWriteAndReadFetchRequest()
    {
        int limit = new FetchRequestFW.Builder().wrap(buffer, 0, buffer.capacity())
            .replicaId(-1).maxWaitTimeMillis(500).minBytes(1).maxBytes(65536).isolationLevel((byte) 1).topicCount(1)
            .build().limit();
        // The topic and its single partition follow the fixed request part, matching topicCount(1)
        // and partitionCount(1).
        limit = new TopicRequestFW.Builder().wrap(buffer, limit, buffer.capacity())
            .name("orders").partitionCount(1)
            .build().limit();
        limit = new PartitionRequestFW.Builder().wrap(buffer, limit, buffer.capacity())
            .partitionId(2).fetchOffset(42L).logStartOffset(-1L).maxBytes(1024)
            .build().limit();

        FetchRequestFW request = new FetchRequestFW().wrap(buffer, 0, limit);
        TopicRequestFW topic = new TopicRequestFW().wrap(buffer, request.limit(), limit);
        PartitionRequestFW partition = new PartitionRequestFW().wrap(buffer, topic.limit(), limit);

        assertThat(request.maxWaitTimeMillis(), equalTo(500));
        assertThat(request.isolationLevel(), equalTo((byte) 1));
        assertThat(request.topicCount(), equalTo(1));
        assertThat(topic.name().asString(), equalTo("orders"));
        assertThat(partition.partitionId(), equalTo(2));
        assertThat(partition.fetchOffset(), equalTo(42L));
        assertThat(partition.maxBytes(), equalTo(1024));
        // The partition is the last piece written, so its limit must equal the overall limit.
        assertThat(partition.limit(), equalTo(limit));
    }

    @Test
    public void shouldWriteAndReadFetchResponseWithRecordBatch()
    {
        // The response starts directly at a topic entry; this test writes no response header
        // before it.
        int limit = new TopicResponseFW.Builder().wrap(buffer, 0, buffer.capacity())
            .name("orders").partitionCount(1)
            .build().limit();
        limit = new PartitionResponseFW.Builder().wrap(buffer, limit, buffer.capacity())
            .partitionId(0).errorCode((short) 0).highWatermark(12L).lastStableOffset(12L).logStartOffset(0L)
            .abortedTransactionCount(0)
            .build().limit();
        // Batch length and crc are written as 0 and never recomputed by the test, and
        // recordCount(2) matches the two records appended below.
        limit = new RecordBatchFW.Builder().wrap(buffer, limit, buffer.capacity())
            .firstOffset(10L).length(0).leaderEpoch(0).magic((byte) 2).crc(0).attributes((short) 0)
            .lastOffsetDelta(1).firstTimestamp(1000L).maxTimestamp(1001L).producerId(-1L).producerEpoch((short) -1)
            .firstSequence(-1).recordCount(2)
            .build().limit();
        for (int i = 0; i < 2; i++)
        {
            // Each record declares length 20, and that number is checked below against the bytes
            // the record and its one header actually take.
            limit = new RecordFW.Builder().wrap(buffer, limit, buffer.capacity())
                .length(20).attributes((byte) 0).timestampDelta(i).offsetDelta(i)
                .keyLen(4).key(bytes("key" + i), 0, 4)
                .valueLen(6).value(bytes("value" + i), 0, 6)
                .headerCount(1)
                .build().limit();
            // The single header promised by headerCount(1) is written right after its record.
            limit = new HeaderFW.Builder().wrap(buffer, limit, buffer.capacity())
                .keyLen(1).key(bytes("h"), 0, 1).valueLen(1).value(bytes("v"), 0, 1)
                .build().limit();
        }

        TopicResponseFW topic = new TopicResponseFW().wrap(buffer, 0, limit);
        PartitionResponseFW partition = new PartitionResponseFW().wrap(buffer, topic.limit(), limit);
        RecordBatchFW batch = new RecordBatchFW().wrap(buffer, partition.limit(), limit);
        assertThat(topic.name().asString(), equalTo("orders"));
        assertThat(partition.highWatermark(), equalTo(12L));
        assertThat(batch.firstOffset(), equalTo(10L));
        assertThat(batch.recordCount(), equalTo(2));

        RecordFW record = new RecordFW();
        HeaderFW header = new HeaderFW();
        // Records start at the batch limit, and offset is moved past each record's header to reach
        // the next record.
        int offset = batch.limit();
        for (int i = 0; i < batch.recordCount(); i++)
        {
            record.wrap(buffer, offset, limit);
            assertThat(record.offsetDelta(), equalTo(i));
            assertThat(string(record.key()), equalTo("key" + i));
            assertThat(string(record.value()), equalTo("value" + i));
            assertThat(record.headerCount(), equalTo(1));
            // The header is read at record.limit(), so a RecordFW's limit ends after headerCount
            // and before the headers.
            header.wrap(buffer, record.limit(), limit);
            assertThat(string(header.key()), equalTo("h"));
            assertThat(string(header.value()), equalTo("v"));
            // length must equal the bytes from record.offset() to the end of the record's header,
            // minus one: for "key0"/"value0" with an h=v header that is 20, so the record spans 21
            // bytes.
            assertThat(header.limit() - record.offset() - 1, equalTo(record.length()));
            offset = header.limit();
        }
        // Walking exactly recordCount records and their headers must consume the whole written
        // range.
        assertThat(offset, equalTo(limit));
    }

    @Test
    public void shouldWriteAndReadRecordWithNullKeyAndValue()
    {
        // keyLen, key, valueLen and value are never set, so the builder's defaults are what gets
        // written.
        int limit = new RecordFW.Builder().wrap(buffer, 0, buffer.capacity())
            .length(6).attributes((byte) 0).timestampDelta(0).offsetDelta(0)
            .headerCount(0)
            .build().limit();

        RecordFW record = new RecordFW().wrap(buffer, 0, limit);

        // The unset key length reads back as -1 and the key as null, and the value likewise reads
        // as null.
        assertThat(record.keyLen(), equalTo(-1));
        assertThat(record.key(), nullValue());
        assertThat(record.value(), nullValue());
        // 7 is the declared length 6 plus one, the same length-plus-one relation that the batch
        // test checks.
        assertThat(limit, equalTo(7));
    }

    @Test
    public void shouldWriteNullLengthsOnce()
    {
        // With keyLen(-1), no key bytes follow; the expected limit of 10 below is length 9 plus
        // one, so the null key length is written only once before valueLen.
        int limit = new RecordFW.Builder().wrap(buffer, 0, buffer.capacity())
            .length(9).attributes((byte) 0).timestampDelta(0).offsetDelta(0)
            .keyLen(-1).valueLen(3).value(bytes("abc"), 0, 3)
            .headerCount(0)
            .build().limit();
        // The second record is written immediately after the first, with a key and a null value
        // length.
        limit = new RecordFW.Builder().wrap(buffer, limit, buffer.capacity())
            .length(8).attributes((byte) 0).timestampDelta(0).offsetDelta(0)
            .keyLen(2).key(bytes("k1"), 0, 2).valueLen(-1)
            .headerCount(0)
            .build().limit();

        RecordFW record = new RecordFW().wrap(buffer, 0, limit);
        assertThat(record.keyLen(), equalTo(-1));
        assertThat(string(record.value()), equalTo("abc"));
        // 10 matches the declared length 9 plus one.
        assertThat(record.limit(), equalTo(10));
        // Rewrapping at the first record's limit lands on the second record, because the first
        // record has no headers.
        record.wrap(buffer, record.limit(), limit);
        assertThat(string(record.key()), equalTo("k1"));
        assertThat(record.valueLen(), equalTo(-1));
        assertThat(record.headerCount(), equalTo(0));
        assertThat(record.limit(), equalTo(limit));
    }

    @Test
    public void shouldRefuseRecordCutShort()
    {
        int limit = new RecordFW.Builder().wrap(buffer, 0, buffer.capacity())
            .length(16).attributes((byte) 0).timestampDelta(0).offsetDelta(0)
            .keyLen(4).key(bytes("key0"), 0, 4)
            .valueLen(6).value(bytes("value0"), 0, 6)
            .headerCount(0)
            .build().limit();

        // Both a window one byte short and an 8-byte prefix of the 17-byte record (length 16 plus
        // one) must be refused with null.
        assertThat(new RecordFW().tryWrap(buffer, 0, limit - 1), nullValue());
        assertThat(new RecordFW().tryWrap(buffer, 0, 8), nullValue());
    }

    @Test(expected = IllegalStateException.class)
    public void shouldRefuseKeyOfOtherLengthThanKeyLen()
    {
        // The key has 4 bytes but keyLen declared 3, so the builder is expected to throw
        // IllegalStateException at the key call, before build.
        new RecordFW.Builder().wrap(buffer, 0, buffer.capacity())
            .length(0).attributes((byte) 0).timestampDelta(0).offsetDelta(0)
            .keyLen(3).key(bytes("key0"), 0, 4);
    }
}
