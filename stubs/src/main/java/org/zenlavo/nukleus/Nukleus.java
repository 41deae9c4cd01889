/*
 * Stand-in for the host's API: the host program that loads the plug-ins is another program and no
 * registry serves it. A nukleus is what a plug-in's factory service makes for the host.
 */
package org.zenlavo.nukleus;

public interface Nukleus
{
    String name();
}
