/*
 * Declares the contract shared by octet flyweights of known length. Readers expose the length, the
 * bytes as a DirectBuffer and a visitor hook, and builders can fill from another such flyweight, a
 * buffer slice or a byte array.
 */
package org.zenlavo.nukleus.amqp.internal.types;

import org.agrona.DirectBuffer;

public abstract class BoundedOctetsFW extends Flyweight
{
    public abstract int length();

    public abstract DirectBuffer value();

    public abstract <T> T get(Visitor<T> visitor);

    public abstract static class Builder<T extends BoundedOctetsFW> extends Flyweight.Builder<T>
    {
        public Builder(
            T flyweight)
        {
            super(flyweight);
        }

        public abstract BoundedOctetsFW.Builder<T> set(
            BoundedOctetsFW value);

        public abstract BoundedOctetsFW.Builder<T> set(
            DirectBuffer buffer,
            int offset,
            int length);

        public abstract BoundedOctetsFW.Builder<T> set(
            byte[] bytes);
    }
}
