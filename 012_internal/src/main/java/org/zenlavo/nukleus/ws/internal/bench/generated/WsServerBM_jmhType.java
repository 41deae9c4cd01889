/*
 * Concrete type with no members of its own; all its state comes from WsServerBM_jmhType_B3.
 */
package org.zenlavo.nukleus.ws.internal.bench.generated;

public class WsServerBM_jmhType extends WsServerBM_jmhType_B3 {
}
