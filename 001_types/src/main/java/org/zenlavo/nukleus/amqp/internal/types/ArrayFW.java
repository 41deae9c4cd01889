/*
 * Abstract contract shared by array flyweights: byte length, item count, largest item size and a
 * view of the item bytes, with a builder base typed by the item builder and item flyweight.
 */
package org.zenlavo.nukleus.amqp.internal.types;

import org.agrona.DirectBuffer;

public abstract class ArrayFW<T extends Flyweight> extends Flyweight
{
    public abstract int length();

    public abstract int fieldCount();

    public abstract int maxLength();

    public abstract DirectBuffer items();

    public abstract static class Builder<T extends ArrayFW<V>, B extends Flyweight.Builder<V>, V extends Flyweight>
        extends Flyweight.Builder<T>
    {
        public Builder(
            T flyweight)
        {
            super(flyweight);
        }
    }
}
