/*
 * Checks the codecs through round trips and refusals on one shared 64-byte buffer: varint byte
 * patterns and bounds, string prefixes and null, varint-prefixed key and header fields, a two-item
 * array, and an unknown condition kind. Each test writes from offset 0, relying on JUnit creating
 * a fresh instance, and so a fresh buffer, per test.
 */
package org.zenlavo.nukleus.kafka.internal.types;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThat;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;

public class CoreTypesTest
{
    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[64]);

    @Test
    public void shouldEncodeVarint32ZigZag()
    {
        assertVarint(0, 0x00);
        // Zig-zag puts small negatives next to small positives: -1 maps to raw 1 and 1 to raw 2,
        // each one byte.
        assertVarint(-1, 0x01);
        assertVarint(1, 0x02);
        // -64 maps to raw 127, the largest one-byte value, while 64 maps to raw 128 and needs two
        // bytes.
        assertVarint(-64, 0x7f);
        assertVarint(64, 0x80, 0x01);
        assertVarint(300, 0xd8, 0x04);
        // The two extremes map to raw 0xFFFFFFFE and 0xFFFFFFFF, which need all five bytes with a
        // last group of 0x0f.
        assertVarint(Integer.MAX_VALUE, 0xfe, 0xff, 0xff, 0xff, 0x0f);
        assertVarint(Integer.MIN_VALUE, 0xff, 0xff, 0xff, 0xff, 0x0f);
    }

    @Test
    public void shouldRefuseVarint32CutShortOrTooLong()
    {
        new Varint32FW.Builder().wrap(buffer, 0, buffer.capacity()).set(300).build();
        // 300 needs two bytes, so a maxLimit of 1 leaves its varint unterminated.
        assertThat(new Varint32FW().tryWrap(buffer, 0, 1), nullValue());

        for (int i = 0; i < 6; i++)
        {
            // Six continuation bytes leave no terminator within the five-byte maximum.
            buffer.putByte(i, (byte) 0x80);
        }
        assertThat(new Varint32FW().tryWrap(buffer, 0, buffer.capacity()), nullValue());
    }

    @Test(expected = IllegalArgumentException.class)
    public void shouldThrowWrappingVarint32TooLong()
    {
        for (int i = 0; i < 6; i++)
        {
            buffer.putByte(i, (byte) 0xff);
        }
        new Varint32FW().wrap(buffer, 0, buffer.capacity());
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void shouldRefuseVarint32BeyondMaxLimit()
    {
        // 64 needs two bytes but maxLimit allows one, so set throws before writing.
        new Varint32FW.Builder().wrap(buffer, 0, 1).set(64);
    }

    @Test
    public void shouldWriteAndReadStringsWithNull()
    {
        // The String8 "abc" spans bytes 0..3; copying it into a String16 re-prefixes the three
        // payload bytes at 4..8, so that limit is 9.
        String8FW string8 = new String8FW.Builder().wrap(buffer, 0, buffer.capacity()).set("abc", UTF_8).build();
        String16FW string16 = new String16FW.Builder().wrap(buffer, string8.limit(), buffer.capacity())
            .set(string8).build();
        // A null string writes only the two-byte prefix holding -1.
        String16FW null16 = new String16FW.Builder().wrap(buffer, string16.limit(), buffer.capacity())
            .set(null, UTF_8).build();

        assertThat(string8.length(), equalTo(3));
        assertThat(string16.asString(), equalTo("abc"));
        assertThat(string16.limit(), equalTo(9));
        assertThat(null16.asString(), nullValue());
        assertThat(null16.sizeof(), equalTo(2));
        // maxLimit 8 ends one byte short of the String16's limit of 9.
        assertThat(new String16FW().tryWrap(buffer, string8.limit(), 8), nullValue());
        // maxLimit 0 leaves no room even for the length byte.
        assertThat(new String8FW().tryWrap(buffer, 0, 0), nullValue());
    }

    @Test(expected = IllegalArgumentException.class)
    public void shouldRefuseString8TooLong()
    {
        // 255 ASCII characters encode to 255 bytes, one over the String8 maximum of 254.
        new String8FW.Builder().wrap(new UnsafeBuffer(new byte[512]), 0, 512).set(new String(new char[255]).replace('\0', 'a'), UTF_8);
    }

    @Test
    public void shouldTakeLengthsFromVarints()
    {
        MutableDirectBuffer scratch = new UnsafeBuffer(new byte[16]);
        Varint32FW six = new Varint32FW.Builder().wrap(scratch, 0, scratch.capacity()).set(6).build();
        // Each length is a one-byte varint, so two starts at offset 1.
        Varint32FW two = new Varint32FW.Builder().wrap(scratch, six.limit(), scratch.capacity()).set(2).build();
        DirectBuffer bytes = KafkaOctets.bytes("keyval");

        KafkaKeyFW key = new KafkaKeyFW.Builder().wrap(buffer, 0, buffer.capacity())
            .length(six).value(bytes, 0, 6).build();
        KafkaHeaderFW header = new KafkaHeaderFW.Builder().wrap(buffer, key.limit(), buffer.capacity())
            .nameLen(two).name(bytes, 0, 2).valueLen(two).value(bytes, 3, 2).build();

        assertThat(key.length(), equalTo(6));
        // 7 is the one-byte varint length plus the six payload bytes.
        assertThat(key.sizeof(), equalTo(7));
        assertThat(header.nameLen(), equalTo(2));
        assertThat(header.valueLen(), equalTo(2));
    }

    @Test
    public void shouldRefuseArrayCutShortOrWithItemsCutShort()
    {
        Array32FW<KafkaPartitionFW> array = new Array32FW.Builder<>(new KafkaPartitionFW.Builder(), new KafkaPartitionFW())
            .wrap(buffer, 0, buffer.capacity())
            .item(p -> p.partitionId(1).leaderId(2))
            .item(p -> p.partitionId(3).leaderId(4))
            .build();

        assertThat(array.fieldCount(), equalTo(2));
        assertThat(array.limit(), equalTo(24));
        // maxLimit 23 stops one byte before the array's limit of 24.
        assertThat(new Array32FW<>(new KafkaPartitionFW()).tryWrap(buffer, 0, 23), nullValue());
        buffer.putInt(0, 12);
        assertThat(new Array32FW<>(new KafkaPartitionFW()).tryWrap(buffer, 0, 24), nullValue());
    }

    @Test
    public void shouldRefuseConditionOfUnknownKind()
    {
        buffer.putByte(0, (byte) 9);

        assertThat(new KafkaConditionFW().tryWrap(buffer, 0, buffer.capacity()), nullValue());
    }

    private void assertVarint(
        int value,
        int... bytes)
    {
        Varint32FW varint = new Varint32FW.Builder().wrap(buffer, 0, buffer.capacity()).set(value).build();
        assertThat(varint.sizeof(), equalTo(bytes.length));
        for (int i = 0; i < bytes.length; i++)
        {
            assertThat(buffer.getByte(i) & 0xff, equalTo(bytes[i]));
        }
        // Decoding with maxLimit equal to the expected byte count also proves the terminator falls
        // inside it.
        assertThat(new Varint32FW().wrap(buffer, 0, bytes.length).value(), equalTo(value));
    }
}
