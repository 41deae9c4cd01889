/*
 * Carries the mutexes and ready flags of TlsServerBM_jmhType_B2 on to TlsServerBM_jmhType.
 */
package org.zenlavo.nukleus.tls.internal.bench.generated;

public class TlsServerBM_jmhType_B3 extends TlsServerBM_jmhType_B2 {

}
