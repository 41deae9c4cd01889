/*
 * Checks that the factory from NukleusFactory.instantiate(), given a configuration that sets the
 * nuklei directory, builds an HttpPushNukleus for the "http-push" name.
 */
package org.zenlavo.nukleus.http_push.internal;

import java.util.Properties;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;
import org.zenlavo.nukleus.Configuration;
import org.zenlavo.nukleus.Nukleus;
import org.zenlavo.nukleus.NukleusFactory;

public class HttpPushNukleusFactorySpiTest
{

    @Test
    public void shouldCreateWsNukleus()
    {
        NukleusFactory factory = NukleusFactory.instantiate();
        Properties properties = new Properties();
        properties.setProperty("nuklei.directory", "target/nukleus-tests");
        Configuration config = new Configuration(properties);
        // The third argument is null; only the type of the returned nukleus is asserted.
        Nukleus nukleus = factory.create("http-push", config, null);
        Assert.assertThat(nukleus, Matchers.instanceOf(HttpPushNukleus.class));
    }
}
