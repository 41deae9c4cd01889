/*
 * The base of the JMH state holder chain that TlsServerBM_jmhType_B2 extends; it holds no state.
 */
package org.zenlavo.nukleus.tls.internal.bench.generated;

public class TlsServerBM_jmhType_B1 {

}
