/*
 * Base of the length-prefixed string flyweights: the content is length() bytes that start
 * fieldSizeLength() bytes after offset(), so a builder can copy it from any of them.
 */
package org.zenlavo.nukleus.tls.internal.types;

public abstract class StringFW extends Flyweight
{
    public abstract int fieldSizeLength();

    public abstract int length();
}
