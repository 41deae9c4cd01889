/*
 * Writes an MQTT 5 CONNECT and a PUBLISH packet and an MQTT data stream extension with their
 * builders, reads each back with its flyweight and prints what it read, and shows that a CONNECT
 * cut short is refused.
 */
package org.zenlavo.nukleus.examples;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.zenlavo.nukleus.mqtt.internal.types.MqttPayloadFormat;
import org.zenlavo.nukleus.mqtt.internal.types.OctetsFW;
import org.zenlavo.nukleus.mqtt.internal.types.codec.MqttConnectFW;
import org.zenlavo.nukleus.mqtt.internal.types.codec.MqttPublishFW;
import org.zenlavo.nukleus.mqtt.internal.types.stream.MqttDataExFW;

public final class MqttExample
{
    public static void main(
        String[] args)
    {
        MutableDirectBuffer buffer = new UnsafeBuffer(new byte[256]);
        MutableDirectBuffer payload = new UnsafeBuffer(new byte[300]);
        // Filled with 'x' so the payload has known contents across all 300 octets.
        payload.setMemory(0, payload.capacity(), (byte) 'x');

        int limit = new MqttConnectFW.Builder()
            .wrap(buffer, 0, buffer.capacity())
            .typeAndFlags(0x10)
            .remainingLength(20)
            .protocolName("MQTT")
            .protocolVersion(5)
            .flags(0x02)
            .keepAlive(60)
            .clientId("example")
            .build()
            .limit();
        // Wrapped over exactly the written range, so sizeof() should give the fixed header plus
        // the remaining length: 1 + 1 + 20 = 22.
        MqttConnectFW connect = new MqttConnectFW().tryWrap(buffer, 0, limit);
        System.out.format("CONNECT %s v%d, client id %s, keep alive %ds, remaining length %d of %d bytes%n",
            connect.protocolName().asString(), connect.protocolVersion(), connect.clientId().asString(),
            connect.keepAlive(), connect.remainingLength(), connect.sizeof());
        System.out.format("CONNECT cut short by one byte read back: %s%n",
            new MqttConnectFW().tryWrap(buffer, 0, limit - 1));

        // a 300-byte payload takes the remaining length past 127, into two bytes
        MutableDirectBuffer packet = new UnsafeBuffer(new byte[512]);
        limit = new MqttPublishFW.Builder()
            .wrap(packet, 0, packet.capacity())
            .typeAndFlags(0x30)
            .remainingLength(2 + 10 + 1 + payload.capacity())
            .topicName("sensors/t1")
            .payload(payload, 0, payload.capacity())
            .build()
            .limit();
        MqttPublishFW publish = new MqttPublishFW().tryWrap(packet, 0, limit);
        OctetsFW body = publish.payload();
        // 313 as a variable byte integer is 0xB9 (low seven bits 0x39 with the continuation bit)
        // followed by 0x02, so the header bytes print as 30 b9 02; %02x prints a negative byte
        // unsigned.
        System.out.format("PUBLISH to %s, remaining length %d, payload %d bytes, header bytes %02x %02x %02x%n",
            publish.topicName().asString(), publish.remainingLength(), body.sizeof(),
            packet.getByte(0), packet.getByte(1), packet.getByte(2));

        // Reuses buffer from offset 0, which overwrites the CONNECT; connect is not read after
        // this.
        limit = new MqttDataExFW.Builder()
            .wrap(buffer, 0, buffer.capacity())
            .typeId(1)
            .topic("sensors/t1")
            .expiryInterval(30)
            .contentType("text/plain")
            .format(f -> f.set(MqttPayloadFormat.TEXT))
            .propertiesItem(p -> p.key("unit").value("celsius"))
            .build()
            .limit();
        MqttDataExFW dataEx = new MqttDataExFW().tryWrap(buffer, 0, limit);
        System.out.format("data extension: topic %s, expiry %ds, content type %s, format %s, user properties %s%n",
            dataEx.topic().asString(), dataEx.expiryInterval(), dataEx.contentType().asString(),
            dataEx.format().get(), dataEx.properties());
    }

    private MqttExample()
    {
    }
}
