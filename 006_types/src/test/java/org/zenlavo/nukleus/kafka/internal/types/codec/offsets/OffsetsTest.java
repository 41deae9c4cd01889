/*
 * Round-trips offsets request and response flyweights through one 256-byte buffer, with header,
 * topic and partition records laid back to back. Each builder wraps at the previous build's limit,
 * and each reader wraps at the previous reader's limit. The readers therefore only line up if the
 * builders ran in that same order. The last test checks two things: an isolation level byte
 * outside the enum reads as null, and a window too small for the byte fails tryWrap.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.offsets;

import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThat;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;

public class OffsetsTest
{
    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[256]);

    @Test
    public void shouldWriteAndReadOffsetsRequest()
    {
        // topicCount(1) and partitionCount(1) only declare counts. The one topic and the one
        // partition are encoded by the separate builders that follow, each starting at the
        // previous build's limit.
        int limit = new OffsetsRequestFW.Builder().wrap(buffer, 0, buffer.capacity())
            .replicaId(-1).isolationLevel(b -> b.set(IsolationLevel.READ_COMMITTED)).topicCount(1)
            .build().limit();
        limit = new OffsetsTopicRequestFW.Builder().wrap(buffer, limit, buffer.capacity())
            .name("orders").partitionCount(1)
            .build().limit();
        limit = new OffsetsPartitionRequestFW.Builder().wrap(buffer, limit, buffer.capacity())
            .partitionId(4)
            .build().limit();

        // All readers are bounded by the final limit, so a record that ran past it would fail to
        // wrap.
        OffsetsRequestFW request = new OffsetsRequestFW().wrap(buffer, 0, limit);
        OffsetsTopicRequestFW topic = new OffsetsTopicRequestFW().wrap(buffer, request.limit(), limit);
        OffsetsPartitionRequestFW partition = new OffsetsPartitionRequestFW().wrap(buffer, topic.limit(), limit);

        assertThat(request.isolationLevel().get(), equalTo(IsolationLevel.READ_COMMITTED));
        assertThat(request.topicCount(), equalTo(1));
        assertThat(topic.name().asString(), equalTo("orders"));
        assertThat(partition.partitionId(), equalTo(4));
        // timestamp is never set on the partition builder, so -2 is the value the builder fills in
        // by default.
        assertThat(partition.timestamp(), equalTo(-2L));
        // The partition ends exactly at limit, which shows nothing was left between or after the
        // three records.
        assertThat(partition.limit(), equalTo(limit));
    }

    @Test
    public void shouldWriteAndReadOffsetsResponse()
    {
        int limit = new OffsetsResponseFW.Builder().wrap(buffer, 0, buffer.capacity())
            .correlationId(9).throttleTimeMillis(0).topicCount(1)
            .build().limit();
        limit = new OffsetsTopicResponseFW.Builder().wrap(buffer, limit, buffer.capacity())
            .name("orders").partitionCount(1)
            .build().limit();
        limit = new OffsetsPartitionResponseFW.Builder().wrap(buffer, limit, buffer.capacity())
            .partitionId(4).errorCode((short) 0).timestamp(-1L).offset$(55L)
            .build().limit();

        OffsetsResponseFW response = new OffsetsResponseFW().wrap(buffer, 0, limit);
        OffsetsTopicResponseFW topic = new OffsetsTopicResponseFW().wrap(buffer, response.limit(), limit);
        OffsetsPartitionResponseFW partition = new OffsetsPartitionResponseFW().wrap(buffer, topic.limit(), limit);

        assertThat(response.correlationId(), equalTo(9));
        assertThat(topic.name().asString(), equalTo("orders"));
        assertThat(partition.partitionId(), equalTo(4));
        assertThat(partition.timestamp(), equalTo(-1L));
        assertThat(partition.offset$(), equalTo(55L));
        assertThat(partition.limit(), equalTo(limit));
    }

    @Test
    public void shouldReadUnknownIsolationLevelAsNull()
    {
        // The byte 2 is written by hand because no builder will encode an unknown level.
        buffer.putByte(0, (byte) 2);

        assertThat(new IsolationLevelFW().wrap(buffer, 0, 1).get(), nullValue());
        // A zero-length window cannot hold the one-byte level, so tryWrap returns null instead of
        // throwing.
        assertThat(new IsolationLevelFW().tryWrap(buffer, 0, 0), nullValue());
    }
}
