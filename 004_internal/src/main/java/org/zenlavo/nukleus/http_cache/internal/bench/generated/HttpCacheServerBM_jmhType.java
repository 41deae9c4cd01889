/*
 * Adds nothing; all its state is inherited through HttpCacheServerBM_jmhType_B3.
 */
package org.zenlavo.nukleus.http_cache.internal.bench.generated;

public class HttpCacheServerBM_jmhType extends HttpCacheServerBM_jmhType_B3 {

}
