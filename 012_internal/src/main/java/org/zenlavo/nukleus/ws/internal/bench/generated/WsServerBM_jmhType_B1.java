/*
 * The base of the JMH state holder chain that WsServerBM_jmhType_B2 extends; it holds no state.
 */
package org.zenlavo.nukleus.ws.internal.bench.generated;

public class WsServerBM_jmhType_B1 {

}
