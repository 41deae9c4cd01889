/*
 * A nukleus whose only behaviour is reporting its name, http-cache.
 */
package org.zenlavo.nukleus.http_cache.internal;

import org.zenlavo.nukleus.Nukleus;

public final class HttpCacheNukleus implements Nukleus
{
    public static final String NAME = "http-cache";

    @Override
    public String name()
    {
        return NAME;
    }
}
