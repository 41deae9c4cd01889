/*
 * Abstract contract for list flyweights that expose a byte length, a field count and a view of the
 * field bytes. Its builder adds fields one at a time through a visitor. It can also add several at
 * once, either from a visitor or by copying bytes from a buffer with a given count.
 */
package org.zenlavo.nukleus.amqp.internal.types;

import org.agrona.DirectBuffer;

public abstract class ListFW extends Flyweight
{
    public abstract int length();

    public abstract int fieldCount();

    public abstract DirectBuffer fields();

    public abstract static class Builder<T extends ListFW> extends Flyweight.Builder<T>
    {
        public Builder(
            T flyweight)
        {
            super(flyweight);
        }

        public abstract Builder<T> field(
            Flyweight.Builder.Visitor visitor);

        public abstract Builder<T> fields(
            int fieldCount,
            Flyweight.Builder.Visitor visitor);

        public abstract Builder<T> fields(
            int fieldCount,
            DirectBuffer buffer,
            int index,
            int length);
    }
}
