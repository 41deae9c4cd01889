/*
 * Round-trips MQTT connection-phase packets through the codec flyweights: CONNECT, CONNACK,
 * PINGREQ, PINGRESP and DISCONNECT. Variable-length parts such as property lists are first built
 * back to back in scratch, then copied into the packet builder by length and offset. Each packet
 * is read back with tryWrap bounded by the built limit. Further tests pin the remaining-length
 * varint sizes, the big-endian intervals, and the null result of tryWrap on a truncated packet.
 */
package org.zenlavo.nukleus.mqtt.internal.types.codec;

import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThat;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;
import org.zenlavo.nukleus.mqtt.internal.types.OctetsFW;
import org.zenlavo.nukleus.mqtt.internal.types.Varbyteuint32FW;

public class MqttConnectingTest
{
    /**
     * Packets are built and read here.
     */
    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[64]);
    /**
     * Properties are assembled here before being copied into a packet.
     */
    private final MutableDirectBuffer scratch = new UnsafeBuffer(new byte[64]);

    @Test
    public void shouldWriteAndReadConnectWithProperties()
    {
        // session expiry (5 bytes) and a user property (1 + 3 + 3 bytes) in the properties
        MqttPropertyFW.Builder propertyRW = new MqttPropertyFW.Builder();
        // The returned limit is where the next property must start, so the two properties lie back
        // to back.
        int limit = propertyRW.wrap(scratch, 0, scratch.capacity()).sessionExpiry(30).build().limit();
        limit = propertyRW.wrap(scratch, limit, scratch.capacity())
            .userProperty(u -> u.key("k").value("v")).build().limit();
        // The first property began at offset 0, so the end of the second, 5 + 7 = 12, is the total
        // length of the property bytes.
        final int propertiesLength = limit;

        // 6 protocol name, 1 version, 1 flags, 2 keep alive, 1 + 12 properties, 2 + 6 client id
        MqttConnectFW connect = new MqttConnectFW.Builder()
            .wrap(buffer, 0, buffer.capacity())
            .typeAndFlags(0x10)
            .remainingLength(31)
            .protocolName("MQTT")
            .protocolVersion(5)
            .flags(0x02)
            .keepAlive(60)
            .properties(p -> p.length(propertiesLength).value(scratch, 0, propertiesLength))
            .clientId("client")
            .build();

        // maxLimit is the built limit exactly, so the read may not depend on any byte past the
        // packet.
        MqttConnectFW read = new MqttConnectFW().tryWrap(buffer, 0, connect.limit());
        assertThat(read.typeAndFlags(), equalTo(0x10));
        // The fixed header is the type byte plus one length byte, because 31 is below 128: 33 - 2
        // = 31.
        assertThat(read.remainingLength(), equalTo(read.sizeof() - 2));
        assertThat(read.protocolName().asString(), equalTo("MQTT"));
        assertThat(read.protocolVersion(), equalTo(5));
        assertThat(read.flags(), equalTo(0x02));
        assertThat(read.keepAlive(), equalTo(60));
        assertThat(read.clientId().asString(), equalTo("client"));
        // The client id ends the packet, so nothing is left over as payload.
        assertThat(read.payload().sizeof(), equalTo(0));

        OctetsFW properties = read.properties().value();
        List<String> values = new ArrayList<>();
        MqttPropertyFW property = new MqttPropertyFW();
        // Walks the property list: each property is bounded by the list's limit, and the next one
        // starts at the previous property's limit. The loop stops once that limit reaches the end
        // of the list.
        for (int offset = properties.offset(); offset < properties.limit(); offset = property.limit())
        {
            property.wrap(properties.buffer(), offset, properties.limit());
            // The kind byte decides which accessor is valid for the property just wrapped.
            values.add(property.kind() == MqttPropertyFW.KIND_SESSION_EXPIRY
                ? "sessionExpiry=" + property.sessionExpiry()
                : property.userProperty().key().asString() + "=" + property.userProperty().value().asString());
        }
        assertThat(values, equalTo(List.of("sessionExpiry=30", "k=v")));
    }

    @Test
    public void shouldWriteAndReadIntervalsBigEndian()
    {
        MqttPropertyFW expiry = new MqttPropertyFW.Builder().wrap(buffer, 0, buffer.capacity())
            .expiryInterval(300).build();
        // The first byte is the kind, followed by 00 00 00 78, which is 120 read big-endian.
        MqttPropertyFW willDelay = new MqttPropertyFW()
            .wrap(new UnsafeBuffer(new byte[] { 0x18, 0x00, 0x00, 0x00, 0x78 }), 0, 5);

        // The value starts at offset 1, after the one kind byte, as a big-endian four-byte int.
        assertThat(buffer.getInt(1, ByteOrder.BIG_ENDIAN), equalTo(300));
        assertThat(expiry.expiryInterval(), equalTo(300));
        assertThat(willDelay.willDelayInterval(), equalTo(120));
    }

    @Test
    public void shouldTakePropertiesLengthFromVariableByteInteger()
    {
        // The property is capped at 32 bytes so that the length varint written at offset 32 cannot
        // overlap it.
        int length = new MqttPropertyFW.Builder().wrap(scratch, 0, 32).sessionExpiry(30).build().limit();
        Varbyteuint32FW lengthRO = new Varbyteuint32FW.Builder().wrap(scratch, 32, scratch.capacity())
            .set(length).build();

        // The length is given as an already built varint rather than as an int; the five property
        // bytes are copied from scratch.
        MqttPropertiesFW properties = new MqttPropertiesFW.Builder().wrap(buffer, 0, buffer.capacity())
            .length(lengthRO).value(scratch, 0, length).build();

        assertThat(properties.length(), equalTo(5));
        // 5 fits in one varint byte, so the whole field is 1 + 5 = 6 bytes.
        assertThat(properties.sizeof(), equalTo(6));
    }

    @Test
    public void shouldCopyPropertyValueAfterItsKind()
    {
        MqttPropertyFW.Builder propertyRW = new MqttPropertyFW.Builder();
        MqttPropertyFW source = propertyRW.wrap(scratch, 0, scratch.capacity())
            .userProperty(u -> u.key("k").value("v")).build();
        // Copies a property read from scratch into a second buffer, passing the read view to the
        // builder.
        MqttPropertyFW copy = new MqttPropertyFW.Builder().wrap(buffer, 0, buffer.capacity())
            .userProperty(source.userProperty()).build();

        assertThat(copy.kind(), equalTo(MqttPropertyFW.KIND_USER_PROPERTY));
        // Both copies start at offset 0, so equal limits mean the copy has the same length as the
        // source.
        assertThat(copy.limit(), equalTo(source.limit()));
        assertThat(copy.userProperty().value().asString(), equalTo("v"));
    }

    @Test
    public void shouldWriteAndReadConnackPingAndDisconnect()
    {
        MqttConnackFW connack = new MqttConnackFW.Builder()
            .wrap(buffer, 0, buffer.capacity())
            .typeAndFlags(0x20)
            .remainingLength(3)
            .flags(0x01)
            .reasonCode(0x00)
            .build();
        // Two header bytes plus the remaining length of 3.
        assertThat(connack.sizeof(), equalTo(5));
        MqttConnackFW connackRO = new MqttConnackFW().tryWrap(buffer, 0, connack.limit());
        assertThat(connackRO.flags(), equalTo(0x01));
        assertThat(connackRO.reasonCode(), equalTo(0x00));
        assertThat(connackRO.properties().length(), equalTo(0));

        // PINGREQ has no variable part, so remaining length 0 gives a two-byte packet.
        MqttPingReqFW pingReq = new MqttPingReqFW.Builder()
            .wrap(buffer, 0, buffer.capacity())
            .typeAndFlags(0xc0)
            .remainingLength(0)
            .build();
        assertThat(new MqttPingReqFW().tryWrap(buffer, 0, pingReq.limit()).typeAndFlags(), equalTo(0xc0));
        assertThat(pingReq.sizeof(), equalTo(2));

        MqttPingRespFW pingResp = new MqttPingRespFW.Builder()
            .wrap(buffer, 0, buffer.capacity())
            .typeAndFlags(0xd0)
            .remainingLength(0)
            .build();
        assertThat(new MqttPingRespFW().tryWrap(buffer, 0, pingResp.limit()).typeAndFlags(), equalTo(0xd0));

        MqttDisconnectFW disconnect = new MqttDisconnectFW.Builder()
            .wrap(buffer, 0, buffer.capacity())
            .typeAndFlags(0xe0)
            .remainingLength(2)
            .reasonCode(0x8e)
            .build();
        MqttDisconnectFW disconnectRO = new MqttDisconnectFW().tryWrap(buffer, 0, disconnect.limit());
        assertThat(disconnectRO.reasonCode(), equalTo(0x8e));
        assertThat(disconnectRO.remainingLength(), equalTo(2));
        // The two header bytes plus the remaining length of 2.
        assertThat(disconnectRO.limit(), equalTo(4));
    }

    @Test
    public void shouldEncodeRemainingLengthPast127And16383()
    {
        MqttPacketFixedHeaderFW.Builder headerRW = new MqttPacketFixedHeaderFW.Builder();
        MqttPacketFixedHeaderFW headerRO = new MqttPacketFixedHeaderFW();
        // Edges of each varint size: 127 is the largest one-byte value and 128 the smallest
        // two-byte one. 16383 = 128^2 - 1 and 16384 follow, and 268435455 = 128^4 - 1 is the
        // largest four-byte value.
        int[] lengths = { 127, 128, 16383, 16384, 268435455 };
        // Each size counts the type byte plus the remaining-length varint.
        int[] sizes = { 2, 3, 3, 4, 5 };
        for (int i = 0; i < lengths.length; i++)
        {
            MqttPacketFixedHeaderFW header = headerRW.wrap(buffer, 0, buffer.capacity())
                .typeAndFlags(0x30).remainingLength(lengths[i]).build();
            assertThat(header.sizeof(), equalTo(sizes[i]));
            // Reads with the whole buffer as maxLimit, so limit() must come from the varint
            // itself, not from the bound.
            assertThat(headerRO.tryWrap(buffer, 0, buffer.capacity()).remainingLength(), equalTo(lengths[i]));
            assertThat(headerRO.limit(), equalTo(sizes[i]));
        }

        // 16384 = 0 + 0 * 128 + 1 * 128^2
        headerRW.wrap(buffer, 0, buffer.capacity()).typeAndFlags(0x30).remainingLength(16384).build();
        assertThat(buffer.getByte(1) & 0xff, equalTo(0x80));
        assertThat(buffer.getByte(2) & 0xff, equalTo(0x80));
        assertThat(buffer.getByte(3) & 0xff, equalTo(0x01));
    }

    @Test
    public void shouldRefuseConnectCutShort()
    {
        // Remaining length 19 is 31 less the 12 property bytes of the first test.
        MqttConnectFW connect = new MqttConnectFW.Builder()
            .wrap(buffer, 0, buffer.capacity())
            .typeAndFlags(0x10)
            .remainingLength(19)
            .protocolName("MQTT")
            .protocolVersion(5)
            .flags(0x02)
            .keepAlive(60)
            .clientId("client")
            .build();

        MqttConnectFW connectRO = new MqttConnectFW();
        // Every shorter bound, from 0 up to one byte short, must give null rather than a partial
        // packet or an exception.
        for (int maxLimit = 0; maxLimit < connect.limit(); maxLimit++)
        {
            assertThat("maxLimit " + maxLimit, connectRO.tryWrap(buffer, 0, maxLimit), nullValue());
        }
    }
}
