/*
 * Stand-in for the host's API: the service interface that each plug-in registers under
 * META-INF/services so that NukleusFactory finds it by its name.
 */
package org.zenlavo.nukleus;

public interface NukleusFactorySpi
{
    String name();

    Nukleus create(
        Configuration config,
        Object context);
}
