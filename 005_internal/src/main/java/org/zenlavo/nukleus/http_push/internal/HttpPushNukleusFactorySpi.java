/*
 * Factory for HttpPushNukleus: it reports the nukleus's own name and builds a new instance on each
 * create call, ignoring config and context.
 */
package org.zenlavo.nukleus.http_push.internal;

import org.zenlavo.nukleus.Configuration;
import org.zenlavo.nukleus.Nukleus;
import org.zenlavo.nukleus.NukleusFactorySpi;

public final class HttpPushNukleusFactorySpi implements NukleusFactorySpi
{
    @Override
    public String name()
    {
        return HttpPushNukleus.NAME;
    }

    @Override
    public Nukleus create(
        Configuration config,
        Object context)
    {
        return new HttpPushNukleus();
    }
}
