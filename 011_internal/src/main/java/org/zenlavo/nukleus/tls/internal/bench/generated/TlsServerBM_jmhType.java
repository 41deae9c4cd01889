/*
 * Concrete class that gathers every field from its superclass chain.
 */
package org.zenlavo.nukleus.tls.internal.bench.generated;

public class TlsServerBM_jmhType extends TlsServerBM_jmhType_B3 {

}
