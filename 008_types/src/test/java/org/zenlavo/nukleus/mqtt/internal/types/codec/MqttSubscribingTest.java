/*
 * Round-trips MQTT SUBSCRIBE, SUBACK, UNSUBSCRIBE and UNSUBACK through the codec flyweights.
 * Subscription entries and filters are built back to back in scratch, copied as the packet
 * payload, then walked one entry at a time by wrapping each at the previous entry's limit. Reason
 * codes are written into scratch as raw bytes. A final test checks that a subscription entry cut
 * short by maxLimit reads as null.
 */
package org.zenlavo.nukleus.mqtt.internal.types.codec;

import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThat;

import java.util.ArrayList;
import java.util.List;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;
import org.zenlavo.nukleus.mqtt.internal.types.OctetsFW;

public class MqttSubscribingTest
{
    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[64]);
    private final MutableDirectBuffer scratch = new UnsafeBuffer(new byte[64]);

    @Test
    public void shouldWriteAndReadSubscribeWithSeveralSubscriptions()
    {
        MqttSubscribePayloadFW.Builder subscriptionRW = new MqttSubscribePayloadFW.Builder();
        // Each entry is a two-byte length, the three filter characters and one options byte: 6
        // bytes. The second entry starts at 6 and the list ends at 12.
        int limit = subscriptionRW.wrap(scratch, 0, scratch.capacity()).filter("a/+").options(0x01).build().limit();
        limit = subscriptionRW.wrap(scratch, limit, scratch.capacity()).filter("b/#").options(0x02).build().limit();

        // 2 packet id, 1 properties, 2 * 6 subscriptions
        MqttSubscribeFW subscribe = new MqttSubscribeFW.Builder()
            .wrap(buffer, 0, buffer.capacity())
            .typeAndFlags(0x82)
            .remainingLength(15)
            .packetId(1)
            .payload(scratch, 0, limit)
            .build();

        // Bounded by the built limit, so reading must not rely on bytes past the packet.
        MqttSubscribeFW read = new MqttSubscribeFW().tryWrap(buffer, 0, subscribe.limit());
        assertThat(read.typeAndFlags(), equalTo(0x82));
        assertThat(read.remainingLength(), equalTo(read.sizeof() - 2));
        assertThat(read.packetId(), equalTo(1));
        OctetsFW payload = read.payload();
        List<String> subscriptions = new ArrayList<>();
        MqttSubscribePayloadFW subscription = new MqttSubscribePayloadFW();
        // The payload holds only entries, so wrapping each at the previous limit must land exactly
        // on the payload's end.
        for (int offset = payload.offset(); offset < payload.limit(); offset = subscription.limit())
        {
            // The result of tryWrap is not checked; the loop relies on limit() moving forward
            // after every entry.
            subscription.tryWrap(payload.buffer(), offset, payload.limit());
            subscriptions.add(subscription.filter().asString() + ":" + subscription.options());
        }
        assertThat(subscriptions, equalTo(List.of("a/+:1", "b/#:2")));
    }

    @Test
    public void shouldWriteAndReadSuback()
    {
        // Two one-byte reason codes, 0x01 and 0x80, copied in as the SUBACK payload.
        scratch.putByte(0, (byte) 0x01);
        scratch.putByte(1, (byte) 0x80);
        MqttSubackFW suback = new MqttSubackFW.Builder()
            .wrap(buffer, 0, buffer.capacity())
            .typeAndFlags(0x90)
            .remainingLength(5)
            .packetId(1)
            .payload(scratch, 0, 2)
            .build();

        MqttSubackFW read = new MqttSubackFW().tryWrap(buffer, 0, suback.limit());
        assertThat(read.packetId(), equalTo(1));
        OctetsFW reasonCodes = read.payload();
        assertThat(reasonCodes.sizeof(), equalTo(2));
        // getByte is signed, so masking with 0xff is needed to compare 0x80 as 128 rather than
        // -128.
        assertThat(reasonCodes.buffer().getByte(reasonCodes.offset() + 1) & 0xff, equalTo(0x80));
    }

    @Test
    public void shouldWriteAndReadUnsubscribeAndUnsuback()
    {
        MqttUnsubscribePayloadFW.Builder filterRW = new MqttUnsubscribePayloadFW.Builder();
        // Each unsubscribe filter is a two-byte length plus three characters, 5 bytes, so the two
        // filters end at 10.
        int limit = filterRW.wrap(scratch, 0, scratch.capacity()).filter("a/+").build().limit();
        limit = filterRW.wrap(scratch, limit, scratch.capacity()).filter("b/#").build().limit();

        MqttUnsubscribeFW unsubscribe = new MqttUnsubscribeFW.Builder()
            .wrap(buffer, 0, buffer.capacity())
            .typeAndFlags(0xa2)
            .remainingLength(13)
            .packetId(2)
            .payload(scratch, 0, limit)
            .build();

        MqttUnsubscribeFW read = new MqttUnsubscribeFW().tryWrap(buffer, 0, unsubscribe.limit());
        assertThat(read.packetId(), equalTo(2));
        assertThat(read.remainingLength(), equalTo(read.sizeof() - 2));
        OctetsFW payload = read.payload();
        MqttUnsubscribePayloadFW filter = new MqttUnsubscribePayloadFW();
        filter.tryWrap(payload.buffer(), payload.offset(), payload.limit());
        assertThat(filter.filter().asString(), equalTo("a/+"));
        // The second filter is wrapped at the first one's limit, within the payload bound.
        filter.tryWrap(payload.buffer(), filter.limit(), payload.limit());
        assertThat(filter.filter().asString(), equalTo("b/#"));
        // The second filter ending exactly at the payload limit shows that the payload holds no
        // stray bytes.
        assertThat(filter.limit(), equalTo(payload.limit()));

        // Overwrites scratch bytes 0 and 1 with the UNSUBACK reason codes.
        scratch.putByte(0, (byte) 0x00);
        scratch.putByte(1, (byte) 0x11);
        MqttUnsubackFW unsuback = new MqttUnsubackFW.Builder()
            .wrap(buffer, 0, buffer.capacity())
            .typeAndFlags(0xb0)
            .remainingLength(5)
            .packetId(2)
            .payload(scratch, 0, 2)
            .build();
        MqttUnsubackFW unsubackRO = new MqttUnsubackFW().tryWrap(buffer, 0, unsuback.limit());
        assertThat(unsubackRO.typeAndFlags(), equalTo(0xb0));
        assertThat(unsubackRO.packetId(), equalTo(2));
        assertThat(unsubackRO.payload().sizeof(), equalTo(2));
    }

    @Test
    public void shouldRefuseSubscriptionCutShort()
    {
        MqttSubscribePayloadFW subscription = new MqttSubscribePayloadFW.Builder()
            .wrap(scratch, 0, scratch.capacity()).filter("a/+").options(0x01).build();

        MqttSubscribePayloadFW subscriptionRO = new MqttSubscribePayloadFW();
        // Every bound short of the built limit, including 0, must give null.
        for (int maxLimit = 0; maxLimit < subscription.limit(); maxLimit++)
        {
            assertThat("maxLimit " + maxLimit, subscriptionRO.tryWrap(scratch, 0, maxLimit), nullValue());
        }
    }
}
