/*
 * Carries the mutexes and ready flags of HttpPushServerBM_jmhType_B2 on to HttpPushServerBM_jmhType.
 */
package org.zenlavo.nukleus.http_push.internal.bench.generated;

public class HttpPushServerBM_jmhType_B3 extends HttpPushServerBM_jmhType_B2 {

}
