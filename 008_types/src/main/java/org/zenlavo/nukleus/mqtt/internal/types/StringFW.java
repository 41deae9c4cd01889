package org.zenlavo.nukleus.mqtt.internal.types;

import java.nio.charset.Charset;

import org.agrona.DirectBuffer;

/**
 * Base of the strings: a length field of fieldSizeLength() bytes, then the encoded characters;
 * a length of -1 stands for null.
 */
public abstract class StringFW extends Flyweight
{
    public abstract int fieldSizeLength();

    public abstract int length();

    public abstract String asString();

    public abstract static class Builder<T extends StringFW> extends Flyweight.Builder<T>
    {
        protected Builder(
            T flyweight)
        {
            super(flyweight);
        }

        public abstract Builder<T> set(
            StringFW value);

        public abstract Builder<T> set(
            DirectBuffer srcBuffer,
            int srcOffset,
            int srcLength);

        public abstract Builder<T> set(
            String value,
            Charset charset);
    }
}
