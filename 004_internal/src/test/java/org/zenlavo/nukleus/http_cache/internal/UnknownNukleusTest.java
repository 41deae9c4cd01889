package org.zenlavo.nukleus.http_cache.internal;

import java.util.Properties;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;
import org.zenlavo.nukleus.Configuration;
import org.zenlavo.nukleus.NukleusFactory;

public class UnknownNukleusTest
{
    @Test
    public void shouldRefuseUnknownName()
    {
        try
        {
            NukleusFactory.instantiate().create("http-unknown", new Configuration(new Properties()), null);
            Assert.fail();
        }
        catch (IllegalArgumentException ex)
        {
            Assert.assertThat(ex.getMessage(), Matchers.containsString("http-unknown"));
        }
    }
}
