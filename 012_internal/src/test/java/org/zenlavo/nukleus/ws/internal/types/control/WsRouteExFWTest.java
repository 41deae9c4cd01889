/*
 * Round-trips a route extension. The builder writes protocol, scheme, authority and path as
 * strings into a 128-byte buffer, and a reader wrapped over exactly the written bytes returns each
 * one unchanged.
 */
package org.zenlavo.nukleus.ws.internal.types.control;

import static org.junit.Assert.assertEquals;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;

public class WsRouteExFWTest
{
    @Test
    public void shouldWriteAndReadRouteEx()
    {
        MutableDirectBuffer buffer = new UnsafeBuffer(new byte[128]);
        int limit = new WsRouteExFW.Builder().wrap(buffer, 0, buffer.capacity())
            .protocol("echo").scheme("ws").authority("localhost:8080").path("/echo")
            .build()
            .limit();

        // The window ends at the builder's limit, so the reader sees no bytes beyond the four
        // fields it has to decode.
        WsRouteExFW routeEx = new WsRouteExFW().wrap(buffer, 0, limit);

        assertEquals("echo", routeEx.protocol().asString());
        assertEquals("ws", routeEx.scheme().asString());
        assertEquals("localhost:8080", routeEx.authority().asString());
        assertEquals("/echo", routeEx.path().asString());
    }
}
