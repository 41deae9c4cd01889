/*
 * Test helper that turns strings or int lists into fresh Agrona buffers for the builders, and
 * turns an OctetsFW window back into text by reading exactly its sizeof() bytes from its offset as
 * UTF-8.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.agrona.DirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;

/**
 * Octets the tests hand to the builders, and the text they read back.
 */
public final class KafkaOctets
{
    public static DirectBuffer bytes(
        String value)
    {
        return new UnsafeBuffer(value.getBytes(UTF_8));
    }

    public static DirectBuffer bytes(
        int... values)
    {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++)
        {
            // The cast keeps only the low eight bits, so 255 and -1 both become the same byte.
            bytes[i] = (byte) values[i];
        }
        return new UnsafeBuffer(bytes);
    }

    public static String string(
        OctetsFW octets)
    {
        return octets.buffer().getStringWithoutLengthUtf8(octets.offset(), octets.sizeof());
    }

    private KafkaOctets()
    {
    }
}
