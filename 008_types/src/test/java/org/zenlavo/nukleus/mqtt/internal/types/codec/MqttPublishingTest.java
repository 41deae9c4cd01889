/*
 * Round-trips MQTT PUBLISH and its acknowledgement packets (PUBACK, PUBREC, PUBREL, PUBCOMP)
 * through the codec flyweights. Properties and payload bytes are staged in scratch and copied in
 * by offset and length. Each packet is read back with tryWrap bounded by the built limit. One test
 * checks that a packet id wider than 16 bits is refused while the packet is being built.
 */
package org.zenlavo.nukleus.mqtt.internal.types.codec;

import static org.hamcrest.Matchers.equalTo;
import static org.junit.Assert.assertThat;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;
import org.zenlavo.nukleus.mqtt.internal.types.OctetsFW;

public class MqttPublishingTest
{
    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[64]);
    private final MutableDirectBuffer scratch = new UnsafeBuffer(new byte[64]);

    @Test
    public void shouldWriteAndReadPublish()
    {
        // A content-type property with a 10-character value, 13 bytes in all; its sizeof is the
        // property-list length.
        final int propertiesLength = new MqttPropertyFW.Builder()
            .wrap(scratch, 0, scratch.capacity())
            .contentType("text/plain")
            .build()
            .sizeof();
        // The payload is placed at offset 32, clear of the property bytes at 0 through 12.
        scratch.putStringWithoutLengthUtf8(32, "hello");

        // 2 + 10 topic, 1 + 13 properties, 5 payload
        MqttPublishFW publish = new MqttPublishFW.Builder()
            .wrap(buffer, 0, buffer.capacity())
            .typeAndFlags(0x30)
            .remainingLength(31)
            .topicName("sensors/t1")
            .properties(p -> p.length(propertiesLength).value(scratch, 0, propertiesLength))
            .payload(scratch, 32, 5)
            .build();

        MqttPublishFW read = new MqttPublishFW().tryWrap(buffer, 0, publish.limit());
        assertThat(read.typeAndFlags(), equalTo(0x30));
        assertThat(read.remainingLength(), equalTo(read.sizeof() - 2));
        assertThat(read.topicName().asString(), equalTo("sensors/t1"));
        OctetsFW properties = read.properties().value();
        // There is only one property, so a single wrap at the start of the list reads it.
        MqttPropertyFW property = new MqttPropertyFW()
            .wrap(properties.buffer(), properties.offset(), properties.limit());
        assertThat(property.contentType().asString(), equalTo("text/plain"));
        OctetsFW payload = read.payload();
        // The payload holds raw bytes with no length prefix; its size comes from the packet's
        // remaining length, so it is decoded directly as 5 UTF-8 bytes.
        assertThat(payload.buffer().getStringWithoutLengthUtf8(payload.offset(), payload.sizeof()), equalTo("hello"));
    }

    @Test
    public void shouldWriteAndReadPublishAcknowledgements()
    {
        MqttPubackFW puback = new MqttPubackFW.Builder()
            .wrap(buffer, 0, buffer.capacity())
            .typeAndFlags(0x40).remainingLength(4).packetId(0x1234).reasonCode(0x10).build();
        MqttPubackFW pubackRO = new MqttPubackFW().tryWrap(buffer, 0, puback.limit());
        assertThat(pubackRO.packetId(), equalTo(0x1234));
        assertThat(pubackRO.reasonCode(), equalTo(0x10));
        // Two header bytes plus the remaining length of 4.
        assertThat(pubackRO.sizeof(), equalTo(6));

        MqttPubrecFW pubrec = new MqttPubrecFW.Builder()
            .wrap(buffer, 0, buffer.capacity())
            .typeAndFlags(0x50).remainingLength(4).packetId(0xfffe).reasonCode(0x00).build();
        MqttPubrecFW pubrecRO = new MqttPubrecFW().tryWrap(buffer, 0, pubrec.limit());
        assertThat(pubrecRO.typeAndFlags(), equalTo(0x50));
        assertThat(pubrecRO.packetId(), equalTo(0xfffe));

        MqttPubrelFW pubrel = new MqttPubrelFW.Builder()
            .wrap(buffer, 0, buffer.capacity())
            .typeAndFlags(0x62).remainingLength(4).packetId(7).reasonCode(0x92).build();
        MqttPubrelFW pubrelRO = new MqttPubrelFW().tryWrap(buffer, 0, pubrel.limit());
        assertThat(pubrelRO.typeAndFlags(), equalTo(0x62));
        assertThat(pubrelRO.packetId(), equalTo(7));
        assertThat(pubrelRO.reasonCode(), equalTo(0x92));

        MqttPubcompFW pubcomp = new MqttPubcompFW.Builder()
            .wrap(buffer, 0, buffer.capacity())
            .typeAndFlags(0x70).remainingLength(4).packetId(8).reasonCode(0x00).build();
        MqttPubcompFW pubcompRO = new MqttPubcompFW().tryWrap(buffer, 0, pubcomp.limit());
        assertThat(pubcompRO.typeAndFlags(), equalTo(0x70));
        assertThat(pubcompRO.packetId(), equalTo(8));
    }

    @Test(expected = IllegalArgumentException.class)
    public void shouldRefusePacketIdAboveSixteenBits()
    {
        // 0x10000 is 65536, one above the largest 16-bit id. The exception is expected from
        // packetId itself, before build.
        new MqttPubackFW.Builder()
            .wrap(buffer, 0, buffer.capacity())
            .typeAndFlags(0x40).remainingLength(4).packetId(0x10000);
    }
}
