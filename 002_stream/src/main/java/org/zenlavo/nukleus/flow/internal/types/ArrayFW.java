/*
 * The base of an array of flow flyweights; an item builder wraps at its builder's limit.
 */
package org.zenlavo.nukleus.flow.internal.types;

public abstract class ArrayFW<T extends Flyweight> extends Flyweight
{
    public abstract static class Builder<B extends ArrayFW<T>, R extends Flyweight.Builder<T>, T extends Flyweight>
        extends Flyweight.Builder<B>
    {
        protected Builder(
            B flyweight)
        {
            super(flyweight);
        }
    }
}
