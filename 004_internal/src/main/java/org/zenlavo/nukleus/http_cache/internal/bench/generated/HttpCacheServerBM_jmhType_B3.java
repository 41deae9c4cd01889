/*
 * Carries the mutexes and ready flags of HttpCacheServerBM_jmhType_B2 on to HttpCacheServerBM_jmhType.
 */
package org.zenlavo.nukleus.http_cache.internal.bench.generated;

public class HttpCacheServerBM_jmhType_B3 extends HttpCacheServerBM_jmhType_B2 {

}
