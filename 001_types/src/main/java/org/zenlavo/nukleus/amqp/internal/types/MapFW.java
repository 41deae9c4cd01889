/*
 * Abstract contract for map flyweights generic in key and value types: byte length, field count, a
 * view of the entry bytes, and iteration that hands each key and value pair to a BiConsumer, with
 * a builder base typed by the key and value builders.
 */
package org.zenlavo.nukleus.amqp.internal.types;

import java.util.function.BiConsumer;

import org.agrona.DirectBuffer;

public abstract class MapFW<K extends Flyweight, V extends Flyweight> extends Flyweight
{
    public abstract int length();

    public abstract int fieldCount();

    public abstract DirectBuffer entries();

    public abstract void forEach(
        BiConsumer<K, V> consumer);

    public abstract static class Builder<T extends MapFW<K, V>, K extends Flyweight, V extends Flyweight,
        KB extends Flyweight.Builder<K>, VB extends Flyweight.Builder<V>> extends Flyweight.Builder<T>
    {
        public Builder(
            T flyweight)
        {
            super(flyweight);
        }
    }
}
