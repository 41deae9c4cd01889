/*
 * Round-trip tests for the metadata request and response flyweights. The request is a
 * RequestHeaderFW followed by a MetadataRequestFW wrapped at the header's limit. The response is
 * split into a fixed part holding the broker count, that many BrokerMetadataFW entries, a
 * MetadataResponsePart2FW with the cluster id and topic count, and TopicMetadataFW entries.
 * Readers reach each piece by wrapping at the previous piece's limit, so a wrong limit anywhere
 * shifts every later read.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.metadata;

import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThat;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;
import org.zenlavo.nukleus.kafka.internal.types.codec.RequestHeaderFW;

public class MetadataTest
{
    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[256]);

    @Test
    public void shouldWriteAndReadMetadataRequest()
    {
        // length(0) is written as given, and the test never patches it to the real size of the
        // request.
        RequestHeaderFW header = new RequestHeaderFW.Builder().wrap(buffer, 0, buffer.capacity())
            .length(0).apiKey((short) 3).apiVersion((short) 5).correlationId(7).clientId("client")
            .build();
        // These builders return the built flyweights, whose limit() gives both where the next
        // piece starts and the end the readers use.
        MetadataRequestFW request = new MetadataRequestFW.Builder().wrap(buffer, header.limit(), buffer.capacity())
            .topicCount(1).topicName("orders")
            .build();

        RequestHeaderFW headerRO = new RequestHeaderFW().wrap(buffer, 0, request.limit());
        MetadataRequestFW requestRO = new MetadataRequestFW().wrap(buffer, headerRO.limit(), request.limit());

        assertThat(headerRO.apiKey(), equalTo((short) 3));
        assertThat(headerRO.apiVersion(), equalTo((short) 5));
        assertThat(headerRO.correlationId(), equalTo(7));
        assertThat(headerRO.clientId().asString(), equalTo("client"));
        // getShort is called without a byte order, so it reads the raw bytes at
        // FIELD_OFFSET_CLIENT_ID in Agrona's native order; the expected constant is those bytes as
        // read that way.
        assertThat(buffer.getShort(RequestHeaderFW.FIELD_OFFSET_CLIENT_ID), equalTo((short) 0x0600));
        assertThat(requestRO.topicCount(), equalTo(1));
        assertThat(requestRO.topicName().asString(), equalTo("orders"));
        // allow_auto_topic_creation is never set on the builder and reads back as 0.
        assertThat((int) requestRO.allow_auto_topic_creation(), equalTo(0));
        // The reader's end matches the builder's, so nothing was written past the last field that
        // is read.
        assertThat(requestRO.limit(), equalTo(request.limit()));
    }

    @Test
    public void shouldWriteAndReadMetadataResponseWithBrokersAndTopics()
    {
        int limit = new MetadataResponseFW.Builder().wrap(buffer, 0, buffer.capacity())
            .correlationId(7).throttleTimeMillis(0).brokerCount(2)
            .build().limit();
        // The first broker has a null rack and the second gets "r2", so both forms are covered.
        limit = new BrokerMetadataFW.Builder().wrap(buffer, limit, buffer.capacity())
            .nodeId(1).host("broker1").port(9092).rack((String) null)
            .build().limit();
        limit = new BrokerMetadataFW.Builder().wrap(buffer, limit, buffer.capacity())
            .nodeId(2).host("broker2").port(9093).rack("r2")
            .build().limit();
        limit = new MetadataResponsePart2FW.Builder().wrap(buffer, limit, buffer.capacity())
            .clusterId("cluster").controllerId(1).topicCount(1)
            .build().limit();
        limit = new TopicMetadataFW.Builder().wrap(buffer, limit, buffer.capacity())
            .errorCode((short) 0).topic("orders").isInternal((byte) 0).partitionCount(3)
            .build().limit();

        MetadataResponseFW response = new MetadataResponseFW().wrap(buffer, 0, limit);
        // One broker flyweight is rewrapped for each broker in turn, each time at the previous
        // broker's limit.
        BrokerMetadataFW broker = new BrokerMetadataFW();
        int offset = response.limit();
        assertThat(response.brokerCount(), equalTo(2));
        broker.wrap(buffer, offset, limit);
        assertThat(broker.host().asString(), equalTo("broker1"));
        // The null rack reads back as a null string.
        assertThat(broker.rack().asString(), nullValue());
        broker.wrap(buffer, broker.limit(), limit);
        assertThat(broker.nodeId(), equalTo(2));
        assertThat(broker.port(), equalTo(9093));
        assertThat(broker.rack().asString(), equalTo("r2"));
        // Part2 can only be located after walking all brokerCount entries, because it starts at
        // the last broker's limit.
        MetadataResponsePart2FW part2 = new MetadataResponsePart2FW().wrap(buffer, broker.limit(), limit);
        assertThat(part2.clusterId().asString(), equalTo("cluster"));
        assertThat(part2.topicCount(), equalTo(1));
        TopicMetadataFW topic = new TopicMetadataFW().wrap(buffer, part2.limit(), limit);
        assertThat(topic.topic().asString(), equalTo("orders"));
        assertThat(topic.partitionCount(), equalTo(3));
        // The topic is the last piece written, so its limit is the overall limit.
        assertThat(topic.limit(), equalTo(limit));
    }

    @Test
    public void shouldRefuseBrokerCutShort()
    {
        int limit = new BrokerMetadataFW.Builder().wrap(buffer, 0, buffer.capacity())
            .nodeId(1).host("broker1").port(9092).rack("r1")
            .build().limit();

        // A window one byte short is refused, and so is a 6-byte window, which is too small even
        // for the 7 bytes of "broker1".
        assertThat(new BrokerMetadataFW().tryWrap(buffer, 0, limit - 1), nullValue());
        assertThat(new BrokerMetadataFW().tryWrap(buffer, 0, 6), nullValue());
    }
}
