/*
 * Base for flyweights over a run of elements; its builder, typed by its element builder, passes
 * its flyweight up unchanged.
 */
package org.zenlavo.nukleus.kafka.internal.types;

public abstract class ArrayFW<T extends Flyweight> extends Flyweight
{
    public abstract static class Builder<B extends ArrayFW<T>, E extends Flyweight.Builder<T>, T extends Flyweight>
        extends Flyweight.Builder<B>
    {
        protected Builder(
            B flyweight)
        {
            super(flyweight);
        }
    }
}
