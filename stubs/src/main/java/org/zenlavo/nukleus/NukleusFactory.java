/*
 * Stand-in for the host's API: finds every registered NukleusFactorySpi with java.util.ServiceLoader
 * and creates a nukleus by the name of its factory service.
 */
package org.zenlavo.nukleus;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeMap;

public final class NukleusFactory
{
    private final Map<String, NukleusFactorySpi> factorySpis;

    public static NukleusFactory instantiate()
    {
        Map<String, NukleusFactorySpi> factorySpis = new TreeMap<>();
        for (NukleusFactorySpi factorySpi : ServiceLoader.load(NukleusFactorySpi.class))
        {
            factorySpis.put(factorySpi.name(), factorySpi);
        }
        return new NukleusFactory(factorySpis);
    }

    private NukleusFactory(
        Map<String, NukleusFactorySpi> factorySpis)
    {
        this.factorySpis = factorySpis;
    }

    public Nukleus create(
        String name,
        Configuration config,
        Object context)
    {
        NukleusFactorySpi factorySpi = factorySpis.get(name);
        if (factorySpi == null)
        {
            throw new IllegalArgumentException(
                String.format("Unrecognized nukleus name: %s (known: %s)", name, factorySpis.keySet()));
        }
        return factorySpi.create(config, context);
    }
}
