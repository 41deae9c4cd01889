/*
 * Round-trips the MQTT stream extensions through their flyweights. MqttDataExFW carries a topic,
 * optional metadata and a property list, and MqttFlushExFW carries flags and capabilities. Both
 * are built, then read back with tryWrap bounded by the built limit. Separate tests check the
 * values read back when optional fields are left unset, and that a data extension cut short at any
 * point reads as null.
 */
package org.zenlavo.nukleus.mqtt.internal.types.stream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThat;

import java.util.ArrayList;
import java.util.List;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;
import org.zenlavo.nukleus.mqtt.internal.types.MqttBinaryFW;
import org.zenlavo.nukleus.mqtt.internal.types.MqttCapabilities;
import org.zenlavo.nukleus.mqtt.internal.types.MqttPayloadFormat;

public class MqttStreamExTest
{
    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[128]);

    @Test
    public void shouldWriteAndReadDataEx()
    {
        // The correlation data is the string's 9 UTF-8 bytes, wrapped as a buffer so that it can
        // be copied by offset and length.
        DirectBuffer correlation = new UnsafeBuffer("request-1".getBytes(UTF_8));
        MqttDataExFW dataEx = new MqttDataExFW.Builder()
            .wrap(buffer, 0, buffer.capacity())
            .typeId(7)
            .deferred(100)
            .topic("sensors/t1")
            .flags(0x01)
            .expiryInterval(15)
            .contentType("text/plain")
            .format(f -> f.set(MqttPayloadFormat.TEXT))
            .responseTopic("replies")
            .correlation(c -> c.bytes(correlation, 0, correlation.capacity()))
            .propertiesItem(p -> p.key("k1").value("v1"))
            .propertiesItem(p -> p.key("k2").value("v2"))
            .build();

        MqttDataExFW read = new MqttDataExFW().tryWrap(buffer, 0, dataEx.limit());
        assertThat(read.typeId(), equalTo(7));
        assertThat(read.deferred(), equalTo(100));
        assertThat(read.topic().asString(), equalTo("sensors/t1"));
        assertThat(read.flags(), equalTo(0x01));
        assertThat(read.expiryInterval(), equalTo(15));
        assertThat(read.contentType().asString(), equalTo("text/plain"));
        assertThat(read.format().get(), equalTo(MqttPayloadFormat.TEXT));
        assertThat(read.responseTopic().asString(), equalTo("replies"));
        MqttBinaryFW correlationRO = read.correlation();
        // The correlation is read back by its offset and declared length rather than as a string
        // field.
        assertThat(correlationRO.bytes().buffer().getStringWithoutLengthUtf8(
            correlationRO.bytes().offset(), correlationRO.length()), equalTo("request-1"));
        List<String> properties = new ArrayList<>();
        // forEach visits the items in the order they were written, which the list comparison
        // checks.
        read.properties().forEach(p -> properties.add(p.key().asString() + "=" + p.value().asString()));
        assertThat(properties, equalTo(List.of("k1=v1", "k2=v2")));
    }

    @Test
    public void shouldWriteDataExDefaults()
    {
        // Only typeId and topic are set, so every other field must take its builder default.
        MqttDataExFW dataEx = new MqttDataExFW.Builder()
            .wrap(buffer, 0, buffer.capacity())
            .typeId(7)
            .topic("t")
            .build();

        MqttDataExFW read = new MqttDataExFW().tryWrap(buffer, 0, dataEx.limit());
        assertThat(read.deferred(), equalTo(0));
        assertThat(read.expiryInterval(), equalTo(-1));
        // A null string reads back as null rather than as an empty string.
        assertThat(read.contentType().asString(), nullValue());
        assertThat(read.format().get(), equalTo(MqttPayloadFormat.BINARY));
        assertThat(read.responseTopic().asString(), nullValue());
        assertThat(read.correlation().length(), equalTo(0));
        // The property list is present but holds no items.
        assertThat(read.properties().fieldCount(), equalTo(0));
    }

    @Test
    public void shouldRefuseDataExCutShort()
    {
        MqttDataExFW dataEx = new MqttDataExFW.Builder()
            .wrap(buffer, 0, buffer.capacity())
            .typeId(7)
            .topic("t")
            .propertiesItem(p -> p.key("k").value("v"))
            .build();

        MqttDataExFW dataExRO = new MqttDataExFW();
        // Every bound short of the built limit must give null, including cuts inside the property
        // item.
        for (int maxLimit = 0; maxLimit < dataEx.limit(); maxLimit++)
        {
            assertThat("maxLimit " + maxLimit, dataExRO.tryWrap(buffer, 0, maxLimit), nullValue());
        }
    }

    @Test
    public void shouldWriteAndReadFlushEx()
    {
        MqttFlushExFW flushEx = new MqttFlushExFW.Builder()
            .wrap(buffer, 0, buffer.capacity())
            .typeId(7)
            .flags(0x02)
            .capabilities(c -> c.set(MqttCapabilities.SUBSCRIBE_ONLY))
            .build();

        MqttFlushExFW read = new MqttFlushExFW().tryWrap(buffer, 0, flushEx.limit());
        assertThat(read.typeId(), equalTo(7));
        assertThat(read.flags(), equalTo(0x02));
        assertThat(read.capabilities().get(), equalTo(MqttCapabilities.SUBSCRIBE_ONLY));
        // typeId, flags and capabilities all fit in 6 bytes.
        assertThat(read.sizeof(), equalTo(6));

        // Rebuilds over the same bytes without setting capabilities. Re-reading then shows the
        // default, not the SUBSCRIBE_ONLY that the previous build left there.
        new MqttFlushExFW.Builder().wrap(buffer, 0, buffer.capacity()).typeId(7).build();
        assertThat(read.tryWrap(buffer, 0, buffer.capacity()).capabilities().get(),
            equalTo(MqttCapabilities.PUBLISH_AND_SUBSCRIBE));
    }
}
