/*
 * Round-trip tests for the message codec, which splits a record into four pieces. A RecordHeaderFW
 * runs up to the value length; raw value bytes follow that no flyweight covers; a RecordTrailerFW
 * carries the header count; MessageHeaderFW entries come last. Writer and reader both step through
 * these pieces in that order, and the caller, not a flyweight, moves past the value by adding
 * valueLength. The other tests check truncated headers and how absent lengths are written.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.message;

import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThat;
import static org.zenlavo.nukleus.kafka.internal.types.KafkaOctets.bytes;
import static org.zenlavo.nukleus.kafka.internal.types.KafkaOctets.string;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;

public class MessageTest
{
    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[512]);

    @Test
    public void shouldWriteAndReadRecordBatchWithRecords()
    {
        // Length and crc are written as 0 and left that way; only offsets, timestamps and
        // recordCount are read back.
        int limit = new RecordBatchFW.Builder().wrap(buffer, 0, buffer.capacity())
            .baseOffset(100L).length(0).leaderEpoch(0).magic((byte) 2).crc(0).attributes((short) 0)
            .lastOffsetDelta(1).firstTimestamp(1000L).maxTimestamp(1001L).producerId(-1L).producerEpoch((short) -1)
            .baseSequence(-1).recordCount(2)
            .build().limit();
        for (int i = 0; i < 2; i++)
        {
            limit = new RecordHeaderFW.Builder().wrap(buffer, limit, buffer.capacity())
                .length(0).attributes((byte) 0).timestampDelta(i).offsetDelta(i)
                .keyLength(4).key(bytes("key" + i), 0, 4).valueLength(6)
                .build().limit();
            // The value has no flyweight: its 6 UTF-8 bytes are written raw at the header's limit,
            // and the trailer is wrapped 6 bytes further on, matching valueLength(6).
            buffer.putStringWithoutLengthUtf8(limit, "value" + i);
            limit = new RecordTrailerFW.Builder().wrap(buffer, limit + 6, buffer.capacity())
                .headerCount(1)
                .build().limit();
            // Each record carries one header whose value "v0" or "v1" is 2 bytes, matching
            // valueLength(2).
            limit = new MessageHeaderFW.Builder().wrap(buffer, limit, buffer.capacity())
                .keyLength(1).key(bytes("h"), 0, 1).valueLength(2).value(bytes("v" + i), 0, 2)
                .build().limit();
        }

        RecordBatchFW batch = new RecordBatchFW().wrap(buffer, 0, limit);
        assertThat(batch.baseOffset(), equalTo(100L));
        assertThat(batch.maxTimestamp(), equalTo(1001L));
        assertThat(batch.recordCount(), equalTo(2));
        RecordHeaderFW record = new RecordHeaderFW();
        RecordTrailerFW trailer = new RecordTrailerFW();
        MessageHeaderFW header = new MessageHeaderFW();
        int offset = batch.limit();
        for (int i = 0; i < batch.recordCount(); i++)
        {
            record.wrap(buffer, offset, limit);
            assertThat(record.offsetDelta(), equalTo(i));
            assertThat(string(record.key()), equalTo("key" + i));
            // The value is read straight from the buffer at record.limit() for valueLength bytes,
            // mirroring how it was written.
            assertThat(buffer.getStringWithoutLengthUtf8(record.limit(), record.valueLength()), equalTo("value" + i));
            // The trailer starts after the raw value, so its offset must add valueLength to the
            // header's limit.
            trailer.wrap(buffer, record.limit() + record.valueLength(), limit);
            assertThat(trailer.headerCount(), equalTo(1));
            header.wrap(buffer, trailer.limit(), limit);
            assertThat(string(header.key()), equalTo("h"));
            assertThat(string(header.value()), equalTo("v" + i));
            // The next record starts where this record's only header ends.
            offset = header.limit();
        }
        assertThat(offset, equalTo(limit));
    }

    @Test
    public void shouldRefuseRecordHeaderCutShort()
    {
        int limit = new RecordHeaderFW.Builder().wrap(buffer, 0, buffer.capacity())
            .length(0).attributes((byte) 0).timestampDelta(0).offsetDelta(0)
            .keyLength(4).key(bytes("key0"), 0, 4).valueLength(6)
            .build().limit();

        // Cutting one or two bytes from the end must make tryWrap return null rather than a header
        // with a short key or a missing value length.
        assertThat(new RecordHeaderFW().tryWrap(buffer, 0, limit - 1), nullValue());
        assertThat(new RecordHeaderFW().tryWrap(buffer, 0, limit - 2), nullValue());

        // A null key length is written once, not again by the value length.
        limit = new RecordHeaderFW.Builder().wrap(buffer, 0, buffer.capacity())
            .length(0).attributes((byte) 0).timestampDelta(0).offsetDelta(0)
            .keyLength(-1).valueLength(6)
            .build().limit();
        // Reading back a valueLength of 6 shows that the value length was placed directly after
        // the null key length.
        assertThat(new RecordHeaderFW().wrap(buffer, 0, limit).valueLength(), equalTo(6));
    }

    @Test
    public void shouldWriteHeaderWithoutValueOnce()
    {
        // With key length 1, key "h" and a null value length, the expected limit is 3, so the -1
        // is written once and no value bytes follow.
        int limit = new MessageHeaderFW.Builder().wrap(buffer, 0, buffer.capacity())
            .keyLength(1).key(bytes("h"), 0, 1).valueLength(-1)
            .build().limit();
        MessageHeaderFW header = new MessageHeaderFW().wrap(buffer, 0, limit);
        assertThat(limit, equalTo(3));
        assertThat(header.value(), nullValue());

        // A builder built with no fields set still writes a header: key length 0 and value length
        // -1, in 2 bytes.
        limit = new MessageHeaderFW.Builder().wrap(buffer, 0, buffer.capacity()).build().limit();
        header.wrap(buffer, 0, limit);
        assertThat(header.keyLength(), equalTo(0));
        assertThat(header.valueLength(), equalTo(-1));
        assertThat(limit, equalTo(2));
    }
}
