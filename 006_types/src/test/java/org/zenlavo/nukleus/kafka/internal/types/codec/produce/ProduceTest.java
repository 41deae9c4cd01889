/*
 * Round-trips produce request and response flyweights through one buffer, chaining each record at
 * the previous one's limit. In the request, a record batch follows the partition record. The
 * partition's recordSetLength must equal the batch's encoded size for the reader arithmetic to
 * land on the final limit. The response test also shows tryWrap refusing a window one byte short.
 * The last test checks that an unknown acks value decodes as null.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.produce;

import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThat;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;
import org.zenlavo.nukleus.kafka.internal.types.codec.message.RecordBatchFW;

public class ProduceTest
{
    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[256]);

    @Test
    public void shouldWriteAndReadProduceRequest()
    {
        // transactionalId is given a String-cast null so the string overload is chosen, and the
        // reader hands it back as a null string.
        int limit = new ProduceRequestFW.Builder().wrap(buffer, 0, buffer.capacity())
            .transactionalId((String) null).acks(b -> b.set(ProduceAck.IN_SYNC_REPLICAS)).timeout(30000).topicCount(1)
            .build().limit();
        limit = new ProduceTopicRequestFW.Builder().wrap(buffer, limit, buffer.capacity())
            .topic("orders").partitionCount(1)
            .build().limit();
        // 61 is the number of bytes the batch below encodes to. The later check requires
        // partition.limit() plus this length to land exactly on the final limit.
        limit = new ProducePartitionRequestFW.Builder().wrap(buffer, limit, buffer.capacity())
            .partitionId(1).recordSetLength(61)
            .build().limit();
        limit = new RecordBatchFW.Builder().wrap(buffer, limit, buffer.capacity())
            .baseOffset(0L).length(49).leaderEpoch(-1).magic((byte) 2).crc(0).attributes((short) 0)
            .lastOffsetDelta(0).firstTimestamp(1000L).maxTimestamp(1000L).producerId(-1L).producerEpoch((short) -1)
            .baseSequence(-1).recordCount(0)
            .build().limit();

        ProduceRequestFW request = new ProduceRequestFW().wrap(buffer, 0, limit);
        ProduceTopicRequestFW topic = new ProduceTopicRequestFW().wrap(buffer, request.limit(), limit);
        ProducePartitionRequestFW partition = new ProducePartitionRequestFW().wrap(buffer, topic.limit(), limit);
        RecordBatchFW batch = new RecordBatchFW().wrap(buffer, partition.limit(), limit);

        assertThat(request.transactionalId().asString(), nullValue());
        assertThat(request.acks().get(), equalTo(ProduceAck.IN_SYNC_REPLICAS));
        // Reads the raw short under acks to pin its encoding: IN_SYNC_REPLICAS must be stored as
        // -1.
        assertThat(buffer.getShort(request.acks().offset()), equalTo((short) -1));
        assertThat(request.timeout(), equalTo(30000));
        assertThat(topic.topic().asString(), equalTo("orders"));
        assertThat(partition.partitionId(), equalTo(1));
        assertThat(partition.limit() + partition.recordSetLength(), equalTo(limit));
        assertThat(batch.firstTimestamp(), equalTo(1000L));
    }

    @Test
    public void shouldWriteAndReadProduceResponse()
    {
        int limit = new ProduceResponseFW.Builder().wrap(buffer, 0, buffer.capacity())
            .correlationId(11).topicCount(1)
            .build().limit();
        limit = new ProduceTopicResponseFW.Builder().wrap(buffer, limit, buffer.capacity())
            .topic("orders").partitionCount(1)
            .build().limit();
        limit = new ProducePartitionResponseFW.Builder().wrap(buffer, limit, buffer.capacity())
            .partitionId(1).errorCode((short) 0).baseOffset(500L).logAppendTime(-1L)
            .build().limit();

        ProduceResponseFW response = new ProduceResponseFW().wrap(buffer, 0, limit);
        ProduceTopicResponseFW topic = new ProduceTopicResponseFW().wrap(buffer, response.limit(), limit);
        ProducePartitionResponseFW partition = new ProducePartitionResponseFW().wrap(buffer, topic.limit(), limit);

        assertThat(response.correlationId(), equalTo(11));
        assertThat(topic.topic().asString(), equalTo("orders"));
        assertThat(partition.baseOffset(), equalTo(500L));
        assertThat(partition.logAppendTime(), equalTo(-1L));
        // Ending the window one byte before the partition response ends makes tryWrap return null
        // rather than read past it.
        assertThat(new ProducePartitionResponseFW().tryWrap(buffer, topic.limit(), limit - 1), nullValue());
    }

    @Test
    public void shouldReadUnknownAcksAsNull()
    {
        // The short is written directly because no ProduceAck constant is expected to map to it.
        buffer.putShort(0, (short) 0x0200);

        assertThat(new ProduceAckFW().wrap(buffer, 0, 2).get(), nullValue());
        // Acks are read over a two-byte window above, so a one-byte window is rejected.
        assertThat(new ProduceAckFW().tryWrap(buffer, 0, 1), nullValue());
    }
}
