package org.zenlavo.nukleus.proxy.internal.types;

/**
 * Base of the length-prefixed UTF-8 strings: a length field of fieldSizeLength() bytes, then that
 * many bytes of text.
 */
public abstract class StringFW extends Flyweight
{
    public abstract int fieldSizeLength();

    public abstract String asString();
}
