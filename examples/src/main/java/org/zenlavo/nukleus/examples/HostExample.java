/*
 * Does the host's part: builds a configuration with nuklei.directory and creates through
 * NukleusFactory each nukleus named on the command line.
 */
package org.zenlavo.nukleus.examples;

import java.util.Properties;

import org.zenlavo.nukleus.Configuration;
import org.zenlavo.nukleus.Nukleus;
import org.zenlavo.nukleus.NukleusFactory;

public final class HostExample
{
    public static void main(
        String[] args)
    {
        Properties properties = new Properties();
        properties.setProperty(Configuration.DIRECTORY_PROPERTY_NAME, "target/nuklei");
        Configuration config = new Configuration(properties);
        NukleusFactory factory = NukleusFactory.instantiate();
        for (String name : args)
        {
            Nukleus nukleus = factory.create(name, config, null);
            System.out.format("%s: %s in %s%n", nukleus.name(), nukleus.getClass().getName(), config.directory());
        }
    }

    private HostExample()
    {
    }
}
