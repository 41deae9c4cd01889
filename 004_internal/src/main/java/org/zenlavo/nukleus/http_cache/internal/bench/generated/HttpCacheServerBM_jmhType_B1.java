/*
 * The base of the JMH state holder chain that HttpCacheServerBM_jmhType_B2 extends; it holds no state.
 */
package org.zenlavo.nukleus.http_cache.internal.bench.generated;

public class HttpCacheServerBM_jmhType_B1 {

}
