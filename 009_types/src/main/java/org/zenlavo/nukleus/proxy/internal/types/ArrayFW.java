package org.zenlavo.nukleus.proxy.internal.types;

/**
 * Base of the views over a sequence of T items; its builders let an item builder start at the
 * array's current limit (see Flyweight.Builder.wrap(ArrayFW.Builder)).
 */
public abstract class ArrayFW<T extends Flyweight> extends Flyweight
{
    public abstract static class Builder<B extends ArrayFW<V>, T extends Flyweight.Builder<V>, V extends Flyweight>
        extends Flyweight.Builder<B>
    {
        protected Builder(
            B flyweight)
        {
            super(flyweight);
        }
    }
}
