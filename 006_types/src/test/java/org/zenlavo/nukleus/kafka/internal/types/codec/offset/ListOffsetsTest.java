/*
 * Round-trip tests for the list-offsets request and response flyweights. Each message is built
 * piece by piece in one buffer, with each builder wrapped at the previous build().limit() and each
 * reader wrapped at the previous reader's limit. The isolation level is a nested IsolationLevelFW,
 * set through a lambda on its own builder and read back through get(). Further tests check the
 * builder's defaults when only the topic count is set, and that a hand-written isolation byte
 * outside the enum is rejected on read.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.offset;

import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThat;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;

public class ListOffsetsTest
{
    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[256]);

    @Test
    public void shouldWriteAndReadListOffsetsRequest()
    {
        int limit = new ListOffsetsRequestFW.Builder().wrap(buffer, 0, buffer.capacity())
            .replicaId(-1).isolationLevel(b -> b.set(IsolationLevel.READ_COMMITTED)).topicCount(1)
            .build().limit();
        // The same ListOffsetsTopicFW type follows the request header here and the response header
        // in the next test.
        limit = new ListOffsetsTopicFW.Builder().wrap(buffer, limit, buffer.capacity())
            .name("orders").partitionCount(1)
            .build().limit();
        limit = new ListOffsetsPartitionRequestFW.Builder().wrap(buffer, limit, buffer.capacity())
            .partitionId(3).timestamp(-1L)
            .build().limit();

        ListOffsetsRequestFW request = new ListOffsetsRequestFW().wrap(buffer, 0, limit);
        ListOffsetsTopicFW topic = new ListOffsetsTopicFW().wrap(buffer, request.limit(), limit);
        ListOffsetsPartitionRequestFW partition = new ListOffsetsPartitionRequestFW().wrap(buffer, topic.limit(), limit);

        assertThat(request.replicaId(), equalTo(-1));
        // isolationLevel() returns the nested flyweight, and get() maps its stored value back to
        // the enum.
        assertThat(request.isolationLevel().get(), equalTo(IsolationLevel.READ_COMMITTED));
        assertThat(request.topicCount(), equalTo(1));
        assertThat(topic.name().asString(), equalTo("orders"));
        assertThat(partition.partitionId(), equalTo(3));
        assertThat(partition.timestamp(), equalTo(-1L));
        assertThat(partition.limit(), equalTo(limit));
    }

    @Test
    public void shouldWriteAndReadListOffsetsResponse()
    {
        int limit = new ListOffsetsResponseFW.Builder().wrap(buffer, 0, buffer.capacity())
            .correlationId(9).throttleTimeMillis(0).topicCount(1)
            .build().limit();
        limit = new ListOffsetsTopicFW.Builder().wrap(buffer, limit, buffer.capacity())
            .name("orders").partitionCount(1)
            .build().limit();
        // The response partition adds errorCode and firstOffset to the partitionId and timestamp
        // that the request partition carries.
        limit = new ListOffsetsPartitionResponseFW.Builder().wrap(buffer, limit, buffer.capacity())
            .partitionId(3).errorCode((short) 0).timestamp(-1L).firstOffset(77L)
            .build().limit();

        ListOffsetsResponseFW response = new ListOffsetsResponseFW().wrap(buffer, 0, limit);
        ListOffsetsTopicFW topic = new ListOffsetsTopicFW().wrap(buffer, response.limit(), limit);
        ListOffsetsPartitionResponseFW partition = new ListOffsetsPartitionResponseFW().wrap(buffer, topic.limit(), limit);

        assertThat(response.correlationId(), equalTo(9));
        assertThat(topic.partitionCount(), equalTo(1));
        assertThat(partition.firstOffset(), equalTo(77L));
        assertThat(partition.limit(), equalTo(limit));
    }

    @Test
    public void shouldDefaultIsolationLevelToReadUncommitted()
    {
        // Only topicCount is set, so replicaId and the isolation level take the builder's
        // defaults.
        int limit = new ListOffsetsRequestFW.Builder().wrap(buffer, 0, buffer.capacity())
            .topicCount(0)
            .build().limit();

        ListOffsetsRequestFW request = new ListOffsetsRequestFW().wrap(buffer, 0, limit);

        assertThat(request.replicaId(), equalTo(-1));
        assertThat(request.isolationLevel().get(), equalTo(IsolationLevel.READ_UNCOMMITTED));
        // 9 bytes is the full request with no topics, and tryWrap on one byte fewer must return
        // null.
        assertThat(limit, equalTo(9));
        assertThat(new ListOffsetsRequestFW().tryWrap(buffer, 0, limit - 1), nullValue());
    }

    @Test(expected = IllegalArgumentException.class)
    public void shouldRejectUnknownIsolationLevel()
    {
        // A single byte is written by hand, bypassing the enum builder, with a value that the test
        // expects to match no IsolationLevel constant.
        buffer.putByte(0, (byte) 2);

        // Reading that byte back as an enum through get() must throw IllegalArgumentException.
        new IsolationLevelFW().wrap(buffer, 0, 1).get();
    }
}
