/*
 * Empty subclass that gathers the inherited state of HttpPushServerBM_jmhType_B3 under one name.
 */
package org.zenlavo.nukleus.http_push.internal.bench.generated;

public class HttpPushServerBM_jmhType extends HttpPushServerBM_jmhType_B3 {
}
