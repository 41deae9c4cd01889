/*
 * Carries the mutexes and ready flags of WsServerBM_jmhType_B2 on to WsServerBM_jmhType.
 */
package org.zenlavo.nukleus.ws.internal.bench.generated;

public class WsServerBM_jmhType_B3 extends WsServerBM_jmhType_B2 {

}
