/*
 * Factory for HttpCacheNukleus: it reports the nukleus's own name and builds a new instance on
 * each create call, ignoring config and context.
 */
package org.zenlavo.nukleus.http_cache.internal;

import org.zenlavo.nukleus.Configuration;
import org.zenlavo.nukleus.Nukleus;
import org.zenlavo.nukleus.NukleusFactorySpi;

public final class HttpCacheNukleusFactorySpi implements NukleusFactorySpi
{
    @Override
    public String name()
    {
        return HttpCacheNukleus.NAME;
    }

    @Override
    public Nukleus create(
        Configuration config,
        Object context)
    {
        return new HttpCacheNukleus();
    }
}
