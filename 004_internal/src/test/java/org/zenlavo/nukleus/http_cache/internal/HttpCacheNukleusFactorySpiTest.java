/*
 * Checks that the factory returned by instantiate() creates an HttpCacheNukleus from the name
 * "http-cache" and a configuration whose directory is target/nukleus-tests.
 */
package org.zenlavo.nukleus.http_cache.internal;

import java.util.Properties;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;
import org.zenlavo.nukleus.Configuration;
import org.zenlavo.nukleus.Nukleus;
import org.zenlavo.nukleus.NukleusFactory;

public class HttpCacheNukleusFactorySpiTest
{
    @Test
    public void shouldCreateWsNukleus()
    {
        NukleusFactory factory = NukleusFactory.instantiate();
        Properties properties = new Properties();
        properties.setProperty("nuklei.directory", "target/nukleus-tests");
        Configuration config = new Configuration(properties);
        // The name must be one the factory maps to this nukleus type; the third argument is passed
        // as null.
        Nukleus nukleus = factory.create("http-cache", config, null);
        Assert.assertThat(nukleus, Matchers.instanceOf(HttpCacheNukleus.class));
    }
}
