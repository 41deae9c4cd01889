package org.zenlavo.nukleus.http_push.internal;

import org.zenlavo.nukleus.Configuration;
import org.zenlavo.nukleus.Nukleus;

public final class HttpPushNukleus implements Nukleus
{
    public static final String NAME = "http-push";

    private final Configuration config;

    HttpPushNukleus(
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
