/*
 * Base of a flyweight that holds a run of elements of type T. Its Builder is what an element's
 * builder wraps to write the next element at the array's limit.
 */
package org.zenlavo.nukleus.tls.internal.types;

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
