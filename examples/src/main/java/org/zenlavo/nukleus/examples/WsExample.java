/*
 * Writes a WebSocket stream's life with the ws builders: a BEGIN carrying the handshake's protocol,
 * scheme, authority and path, the extension of a DATA frame (flags, info) and of the END (close code
 * and reason), and the route extension that matches it; then reads each back and prints it.
 */
package org.zenlavo.nukleus.examples;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.zenlavo.nukleus.ws.internal.types.OctetsFW;
import org.zenlavo.nukleus.ws.internal.types.control.WsRouteExFW;
import org.zenlavo.nukleus.ws.internal.types.stream.BeginFW;
import org.zenlavo.nukleus.ws.internal.types.stream.WsBeginExFW;
import org.zenlavo.nukleus.ws.internal.types.stream.WsDataExFW;
import org.zenlavo.nukleus.ws.internal.types.stream.WsEndExFW;

public final class WsExample
{
    private static final int WS_TYPE_ID = 1;

    public static void main(
        String[] args)
    {
        MutableDirectBuffer scratch = new UnsafeBuffer(new byte[256]);
        MutableDirectBuffer frame = new UnsafeBuffer(new byte[256]);

        WsRouteExFW routeEx = new WsRouteExFW.Builder().wrap(scratch, 0, scratch.capacity())
            .protocol("chat").scheme("wss").authority("example.com").path("/chat")
            .build();
        System.out.println(new WsRouteExFW().wrap(scratch, 0, routeEx.limit()));

        WsBeginExFW beginEx = new WsBeginExFW.Builder().wrap(scratch, 0, scratch.capacity())
            .typeId(WS_TYPE_ID).protocol("chat").scheme("wss").authority("example.com").path("/chat")
            .build();
        BeginFW begin = new BeginFW.Builder().wrap(frame, 0, frame.capacity())
            .routeId(1L).streamId(2L).traceId(3L).affinity(4L)
            .extension(scratch, 0, beginEx.limit())
            .build();
        BeginFW readBegin = new BeginFW().wrap(frame, 0, begin.limit());
        OctetsFW extension = readBegin.extension();
        System.out.println(readBegin);
        System.out.println("  " + new WsBeginExFW().wrap(extension.buffer(), extension.offset(), extension.limit()));

        WsDataExFW dataEx = new WsDataExFW.Builder().wrap(frame, 0, frame.capacity())
            .typeId(WS_TYPE_ID).flags(0x81)
            .build();
        System.out.println(new WsDataExFW().wrap(frame, 0, dataEx.limit()));

        WsEndExFW endEx = new WsEndExFW.Builder().wrap(frame, 0, frame.capacity())
            .typeId(WS_TYPE_ID).code((short) 1000).reason("normal closure")
            .build();
        System.out.println(new WsEndExFW().wrap(frame, 0, endEx.limit()));
    }

    private WsExample()
    {
    }
}
