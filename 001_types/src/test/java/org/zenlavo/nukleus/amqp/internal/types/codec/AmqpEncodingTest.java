/*
 * Checks how the primitive and compound AMQP codecs choose and refuse encodings. The tests cover
 * which compact form a builder picks for a given size or value, the exact byte counts that follow,
 * and how readers and builders reject truncated, mistyped or out-of-range input. Every test writes
 * into one buffer at offset 0, so each write overwrites the last one. Each read therefore happens
 * right after the write it checks.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.buffer;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.string;

import org.agrona.MutableDirectBuffer;
import org.junit.Test;

public class AmqpEncodingTest
{
    /**
     * Shared by all writes within a test; JUnit 4 creates a new instance per test method, so tests
     * never see each other's bytes.
     */
    private final MutableDirectBuffer buffer = buffer();

    @Test
    public void shouldEncodeListAsList0List8OrList32()
    {
        // A list with no fields takes the one-byte form, which the test checks through the leading
        // constructor byte.
        AmqpListFW list0 = new AmqpListFW.Builder().wrap(buffer, 0, buffer.capacity()).build();
        assertThat(buffer.getByte(0), equalTo((byte) 0x45));
        assertThat(list0.sizeof(), equalTo(1));
        assertThat(list0.fieldCount(), equalTo(0));

        // A field is a callback that writes at offset o with max limit m and returns its own size,
        // which the list builder adds to its length.
        AmqpListFW list8 = new AmqpListFW.Builder().wrap(buffer, 0, buffer.capacity())
            .field((b, o, m) -> new AmqpUIntFW.Builder().wrap(b, o, m).set(7L).build().sizeof())
            .build();
        assertThat(buffer.getByte(0), equalTo((byte) 0xc0));
        // 3 bytes of list8 header (constructor, size, count) plus 2 for the uint 7, which uses the
        // one-byte-value form.
        assertThat(list8.sizeof(), equalTo(3 + 2));
        assertThat(new AmqpListFW().tryWrap(buffer, 0, list8.limit()).fieldCount(), equalTo(1));

        // 300 bytes of text alone exceed what a one-byte size can hold, which forces both the
        // string and the enclosing list into their 32-bit forms.
        String text = "x".repeat(300);
        AmqpListFW list32 = new AmqpListFW.Builder().wrap(buffer, 0, buffer.capacity())
            .field((b, o, m) -> new AmqpStringFW.Builder().wrap(b, o, m).set(text, UTF_8).build().sizeof())
            .field((b, o, m) -> new AmqpUIntFW.Builder().wrap(b, o, m).set(7L).build().sizeof())
            .build();
        assertThat(buffer.getByte(0), equalTo((byte) 0xd0));
        AmqpListFW read = new AmqpListFW().tryWrap(buffer, 0, list32.limit());
        assertThat(read.fieldCount(), equalTo(2));
        // 5 bytes of str32 header, plus 300 characters, plus 2 for the uint, gives 307. That is
        // the raw field region without the list header.
        assertThat(read.fields().capacity(), equalTo(5 + 300 + 2));
        assertThat(new AmqpStringFW().tryWrap(read.fields(), 0, read.fields().capacity()).asString(), equalTo(text));
    }

    @Test
    public void shouldEncodeSymbolAndStringAs8Or32()
    {
        String text = "y".repeat(256);

        // "PLAIN" fits a one-byte length: 1 constructor byte + 1 length byte + 5 bytes = 7.
        AmqpSymbolFW sym8 = new AmqpSymbolFW.Builder().wrap(buffer, 0, buffer.capacity()).set("PLAIN", UTF_8).build();
        assertThat(sym8.kind(), is(AmqpType.SYMBOL1));
        assertThat(sym8.sizeof(), equalTo(2 + 5));
        // 256 is the first length that does not fit in one byte, so the symbol form with a 4-byte
        // length is chosen.
        AmqpSymbolFW sym32 = new AmqpSymbolFW.Builder().wrap(buffer, 0, buffer.capacity()).set(text, UTF_8).build();
        assertThat(sym32.kind(), is(AmqpType.SYMBOL4));
        assertThat(new AmqpSymbolFW().tryWrap(buffer, 0, sym32.limit()).asString(), equalTo(text));

        // Length counts UTF-8 bytes, not characters: "é" is one character but 2 bytes.
        AmqpStringFW str8 = new AmqpStringFW.Builder().wrap(buffer, 0, buffer.capacity()).set("é", UTF_8).build();
        assertThat(buffer.getByte(0), equalTo((byte) 0xa1));
        assertThat(str8.length(), equalTo(2));
        assertThat(str8.asString(), equalTo("é"));
        AmqpStringFW str32 = new AmqpStringFW.Builder().wrap(buffer, 0, buffer.capacity()).set(text, UTF_8).build();
        assertThat(buffer.getByte(0), equalTo((byte) 0xb1));
        assertThat(str32.sizeof(), equalTo(5 + 256));
        // When the limit is one byte short of the encoded length, tryWrap returns null rather than
        // reading past the limit.
        assertThat(new AmqpStringFW().tryWrap(buffer, 0, str32.limit() - 1), nullValue());
    }

    @Test
    public void shouldEncodeUIntAndULongInTheirSmallEncodings()
    {
        // Each assertion calls uint or ulong again and rebuilds at offset 0, so the kind and value
        // checked always belong to the same write.
        assertThat(uint(0L).kind(), is(AmqpType.UINT0));
        assertThat(uint(0L).sizeof(), equalTo(1));
        assertThat(uint(255L).kind(), is(AmqpType.UINT1));
        assertThat(uint(255L).get(), equalTo(255L));
        // 0xffff_ffff is the largest uint value and needs the full four-byte form.
        assertThat(uint(0xffff_ffffL).kind(), is(AmqpType.UINT4));
        assertThat(uint(0xffff_ffffL).get(), equalTo(0xffff_ffffL));

        assertThat(ulong(0L).kind(), is(AmqpType.ULONG0));
        assertThat(ulong(200L).kind(), is(AmqpType.ULONG1));
        assertThat(ulong(200L).sizeof(), equalTo(2));
        // 1 << 40 does not fit a one-byte value, so the full eight-byte ulong form is used.
        assertThat(ulong(1L << 40).kind(), is(AmqpType.ULONG8));
        assertThat(ulong(1L << 40).get(), equalTo(1L << 40));
    }

    @Test(expected = IllegalArgumentException.class)
    public void shouldRefuseUIntBeyond32Bits()
    {
        // 1 << 32 is one past the 32-bit range, so set throws IllegalArgumentException.
        uint(1L << 32);
    }

    @Test(expected = IllegalArgumentException.class)
    public void shouldRefuseShortBelowItsRange()
    {
        // -40000 is below the signed 16-bit minimum of -32768.
        new AmqpShortFW.Builder().wrap(buffer, 0, buffer.capacity()).set(-40000);
    }

    @Test
    public void shouldRefuseFrameCutShort()
    {
        AmqpOpenFW open = new AmqpOpenFW.Builder().wrap(buffer(), 0, 1024)
            .containerId(string("container"))
            .hostname(string("example.com"))
            .build();
        // The open body is wrapped in a performative, and that builder's limit marks the end of
        // the whole frame.
        int limit = new AmqpPerformativeFW.Builder().wrap(buffer, 0, buffer.capacity()).open(open).build().limit();

        assertThat(new AmqpPerformativeFW().tryWrap(buffer, 0, limit).open().hostname().asString(), equalTo("example.com"));
        // Every shortened limit makes tryWrap return null instead of a partial frame, including
        // one that leaves only two bytes.
        assertThat(new AmqpPerformativeFW().tryWrap(buffer, 0, limit - 1), nullValue());
        assertThat(new AmqpPerformativeFW().tryWrap(buffer, 0, 2), nullValue());
        // Reading the open list directly from offset 3 with the same shortened limit fails as
        // well.
        assertThat(new AmqpOpenFW().tryWrap(buffer, 3, limit - 1), nullValue());
    }

    @Test(expected = IllegalArgumentException.class)
    public void shouldThrowWrappingFrameCutShort()
    {
        AmqpOpenFW open = new AmqpOpenFW.Builder().wrap(buffer(), 0, 1024).containerId(string("container")).build();
        int limit = new AmqpPerformativeFW.Builder().wrap(buffer, 0, buffer.capacity()).open(open).build().limit();

        // wrap, unlike tryWrap, signals the same truncation by throwing IllegalArgumentException.
        new AmqpPerformativeFW().wrap(buffer, 0, limit - 1);
    }

    @Test
    public void shouldRefuseValueOfWrongType()
    {
        // A list whose first field is a uint rather than a string is rejected when it is read as
        // an open body.
        int limit = new AmqpListFW.Builder().wrap(buffer, 0, buffer.capacity())
            .field((b, o, m) -> new AmqpUIntFW.Builder().wrap(b, o, m).set(1L).build().sizeof())
            .build().limit();
        assertThat(new AmqpOpenFW().tryWrap(buffer, 0, limit), nullValue());

        // The string "1" must not be accepted by readers of other types, even though its bytes lie
        // within the capacity given.
        new AmqpStringFW.Builder().wrap(buffer, 0, buffer.capacity()).set("1", UTF_8).build();
        assertThat(new AmqpUIntFW().tryWrap(buffer, 0, buffer.capacity()), nullValue());
        assertThat(new AmqpSymbolFW().tryWrap(buffer, 0, buffer.capacity()), nullValue());

        // A descriptor code that matches no performative makes the union reader return null.
        new AmqpDescriptorFW.Builder().wrap(buffer, 0, buffer.capacity()).set(0x99L).build();
        assertThat(new AmqpPerformativeFW().tryWrap(buffer, 0, buffer.capacity()), nullValue());
    }

    @Test(expected = IllegalArgumentException.class)
    public void shouldRefuseArrayItemOfAnotherEncoding()
    {
        // Array items share a single constructor. The first item fixes the symbol form with a
        // one-byte length, so a 256-byte item that needs the 32-bit form is refused.
        new AmqpArrayFW.Builder<>(new AmqpSymbolFW.Builder(), new AmqpSymbolFW())
            .wrap(buffer, 0, buffer.capacity())
            .item(s -> s.set("short", UTF_8))
            .item(s -> s.set("z".repeat(256), UTF_8));
    }

    /**
     * Builds at offset 0 of the shared buffer, so the returned flyweight shows this value only
     * until the next write.
     */
    private AmqpUIntFW uint(
        long value)
    {
        return new AmqpUIntFW.Builder().wrap(buffer, 0, buffer.capacity()).set(value).build();
    }

    private AmqpULongFW ulong(
        long value)
    {
        return new AmqpULongFW.Builder().wrap(buffer, 0, buffer.capacity()).set(value).build();
    }
}
