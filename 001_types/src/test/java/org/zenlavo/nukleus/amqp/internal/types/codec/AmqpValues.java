/*
 * Builds AMQP test values and turns read values back into Java strings for assertions. Every
 * builder helper gets a fresh 1024-byte buffer from buffer(), wraps its builder over the whole
 * capacity and returns the built flyweight, which lives in that buffer alone. text and entries go
 * the other way, decoding octets and field entries so tests can compare them as strings.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.zenlavo.nukleus.amqp.internal.types.BoundedOctets8FW;
import org.zenlavo.nukleus.amqp.internal.types.BoundedOctetsFW;
import org.zenlavo.nukleus.amqp.internal.types.StringFW;

/**
 * Values the tests hand to the builders, each written into a buffer of its own.
 */
final class AmqpValues
{
    /**
     * Each call allocates a new 1024-byte heap buffer, which caps every value built here at 1024
     * bytes.
     */
    static MutableDirectBuffer buffer()
    {
        return new UnsafeBuffer(new byte[1024]);
    }

    static AmqpStringFW string(
        String value)
    {
        MutableDirectBuffer buffer = buffer();
        return new AmqpStringFW.Builder().wrap(buffer, 0, buffer.capacity()).set(value, UTF_8).build();
    }

    static BoundedOctetsFW octets(
        String value)
    {
        MutableDirectBuffer buffer = buffer();
        // The bytes go through the BoundedOctets8FW builder, and the result is handed back as the
        // general BoundedOctetsFW type.
        return new BoundedOctets8FW.Builder().wrap(buffer, 0, buffer.capacity()).set(value.getBytes(UTF_8)).build();
    }

    static String text(
        BoundedOctetsFW value)
    {
        // value() is read from index 0, so it is taken as a view that starts at the first octet;
        // length() bytes are then decoded as UTF-8.
        return value.value().getStringWithoutLengthUtf8(0, value.length());
    }

    static AmqpArrayFW<AmqpSymbolFW> symbols(
        String... values)
    {
        return array(new AmqpSymbolFW.Builder(), new AmqpSymbolFW(), values);
    }

    /**
     * Generic over any StringFW item, so symbols and other string kinds share one path: itemRW
     * writes each item and itemRO is the array's reader.
     */
    static <T extends StringFW, B extends StringFW.Builder<T>> AmqpArrayFW<T> array(
        B itemRW,
        T itemRO,
        String... values)
    {
        MutableDirectBuffer buffer = buffer();
        AmqpArrayFW.Builder<B, T> array = new AmqpArrayFW.Builder<>(itemRW, itemRO);
        array.wrap(buffer, 0, buffer.capacity());
        for (String value : values)
        {
            // Each call appends one string after the previous one; an empty values list yields an
            // empty array.
            array.item(s -> s.set(value, UTF_8));
        }
        return array.build();
    }

    static AmqpFieldsFW<AmqpValueFW> fields(
        String key,
        String value)
    {
        MutableDirectBuffer buffer = buffer();
        AmqpFieldsFW.Builder<AmqpValueFW, AmqpValueFW.Builder> fields = new AmqpFieldsFW.Builder<>(
            new AmqpSymbolFW(), new AmqpValueFW(), new AmqpSymbolFW.Builder(), new AmqpValueFW.Builder());
        // The value string is built in its own buffer first and then copied in as the entry's
        // value.
        AmqpStringFW string = string(value);
        fields.wrap(buffer, 0, buffer.capacity()).entry(k -> k.set(key, UTF_8), v -> v.setAsAmqpString(string));
        return fields.build();
    }

    static String entries(
        AmqpFieldsFW<AmqpValueFW> fields)
    {
        StringBuilder text = new StringBuilder();
        // Entries are joined with no separator; one entry color=red gives "color=red". Each value
        // is read as a string.
        fields.forEach((k, v) -> text.append(k.asString()).append('=').append(v.getAsAmqpString().asString()));
        return text.toString();
    }

    static AmqpErrorListFW errorList(
        AmqpErrorType condition,
        String description)
    {
        MutableDirectBuffer buffer = buffer();
        return new AmqpErrorListFW.Builder().wrap(buffer, 0, buffer.capacity())
            .condition(condition)
            .description(string(description))
            .build();
    }

    private AmqpValues()
    {
    }
}
