/*
 * The base of the JMH state holder chain that HttpPushServerBM_jmhType_B2 extends; it holds no state.
 */
package org.zenlavo.nukleus.http_push.internal.bench.generated;

public class HttpPushServerBM_jmhType_B1 {

}
