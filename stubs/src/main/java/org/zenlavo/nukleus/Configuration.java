/*
 * Stand-in for the host's API: the configuration that the host hands to each factory service, read
 * from properties.
 */
package org.zenlavo.nukleus;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class Configuration
{
    public static final String DIRECTORY_PROPERTY_NAME = "nuklei.directory";

    private final Properties properties;

    public Configuration(
        Properties properties)
    {
        this.properties = properties;
    }

    public Path directory()
    {
        return Paths.get(properties.getProperty(DIRECTORY_PROPERTY_NAME, "./nuklei"));
    }
}
