package org.zenlavo.nukleus.http_cache.internal;

import org.zenlavo.nukleus.Configuration;
import org.zenlavo.nukleus.Nukleus;

public final class HttpCacheNukleus implements Nukleus
{
    public static final String NAME = "http-cache";

    private final Configuration config;

    HttpCacheNukleus(
        Configuration config)
    {
        this.config = config;
    }

    @Override
    public String name()
    {
        return NAME;
    }
}
