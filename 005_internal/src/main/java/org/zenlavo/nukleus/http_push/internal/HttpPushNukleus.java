/*
 * A nukleus whose only behaviour is reporting its name, http-push.
 */
package org.zenlavo.nukleus.http_push.internal;

import org.zenlavo.nukleus.Nukleus;

public final class HttpPushNukleus implements Nukleus
{
    public static final String NAME = "http-push";

    @Override
    public String name()
    {
        return NAME;
    }
}
