/*
 * Tests Varbyteuint32FW at the edges of its encoding: a value wider than four bytes is refused,
 * and a value that does not fit within maxLimit is refused without touching the bytes beyond it. A
 * read needs a terminating byte within maxLimit and within its length bound.
 */
package org.zenlavo.nukleus.mqtt.internal.types;

import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;

public class Varbyteuint32FWTest
{
    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[8]);

    @Test(expected = IllegalArgumentException.class)
    public void shouldRefuseValueAboveFourBytes()
    {
        // 0x1000_0000 needs 29 bits, one more than the 28 that four seven-bit groups hold.
        new Varbyteuint32FW.Builder().wrap(buffer, 0, buffer.capacity()).set(0x1000_0000);
    }

    @Test
    public void shouldRefuseValueThatDoesNotFitAndLeaveTheBytesPastMaxLimit()
    {
        // Fills the buffer with a marker so that any byte written at or past maxLimit 2 would
        // show.
        buffer.setMemory(0, buffer.capacity(), (byte) 0x55);
        try
        {
            // 16384 is 2^14, so it needs a third seven-bit group; with maxLimit 2 the builder must
            // fail.
            new Varbyteuint32FW.Builder().wrap(buffer, 0, 2).set(16384);
            fail("three bytes written within two");
        }
        catch (IndexOutOfBoundsException ex)
        {
            assertThat(buffer.getByte(2), equalTo((byte) 0x55));
        }
    }

    @Test
    public void shouldNotWrapWithoutLastByte()
    {
        Varbyteuint32FW varbyte = new Varbyteuint32FW();

        buffer.putByte(0, (byte) 0x80);
        buffer.putByte(1, (byte) 0x01);
        // With maxLimit 1 only the continuation byte 0x80 is visible, so there is no end. With
        // maxLimit 2 the value is 0 + 1 * 128 = 128, read without a zig-zag map.
        assertThat(varbyte.tryWrap(buffer, 0, 1), nullValue());
        assertThat(varbyte.tryWrap(buffer, 0, 2).value(), equalTo(128));

        // Six continuation bytes in a row hold no terminator within the allowed length, so the
        // read fails even with the whole buffer available.
        buffer.setMemory(0, 6, (byte) 0x80);
        assertThat(varbyte.tryWrap(buffer, 0, buffer.capacity()), nullValue());
    }
}
