/*
 * Round-trip tests for the DescribeConfigs codec flyweights, which are written and read one after
 * another in a single buffer. Each builder is wrapped at the previous build().limit(), so the
 * returned limits chain the pieces together. Readers follow the same chain, wrapping each
 * flyweight at the limit of the one before it. The test writes exactly as many children as each
 * parent count (configNamesCount, resourceCount, configCount) announces.
 */
package org.zenlavo.nukleus.kafka.internal.types.codec.config;

import static java.nio.ByteOrder.BIG_ENDIAN;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThat;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.UnsafeBuffer;
import org.junit.Test;
import org.zenlavo.nukleus.kafka.internal.types.String16FW;

public class DescribeConfigsTest
{
    private final MutableDirectBuffer buffer = new UnsafeBuffer(new byte[256]);

    @Test
    public void shouldWriteAndReadResourceRequestWithConfigNames()
    {
        // The request carries only the count of config names; the names themselves are appended
        // after it as separate String16FW values.
        int limit = new ResourceRequestFW.Builder().wrap(buffer, 0, buffer.capacity())
            .type((byte) 2).name("orders").configNamesCount(2)
            .build().limit();
        // One big-endian builder is reused for both names, and each wrap starts it at the limit
        // that the previous build returned.
        String16FW.Builder nameRW = new String16FW.Builder(BIG_ENDIAN);
        limit = nameRW.wrap(buffer, limit, buffer.capacity()).set("cleanup.policy", UTF_8).build().limit();
        limit = nameRW.wrap(buffer, limit, buffer.capacity()).set("retention.ms", UTF_8).build().limit();

        ResourceRequestFW resource = new ResourceRequestFW().wrap(buffer, 0, limit);
        // The first name begins at resource.limit(), which is the end of the fixed request part.
        String16FW name = new String16FW(BIG_ENDIAN).wrap(buffer, resource.limit(), limit);

        assertThat(resource.type(), equalTo((byte) 2));
        assertThat(resource.name().asString(), equalTo("orders"));
        assertThat(resource.configNamesCount(), equalTo(2));
        assertThat(name.asString(), equalTo("cleanup.policy"));
        // Rewrapping the same flyweight at its own limit moves it to the second name, and after
        // that its limit must equal the end of everything written.
        assertThat(name.wrap(buffer, name.limit(), limit).asString(), equalTo("retention.ms"));
        assertThat(name.limit(), equalTo(limit));
    }

    @Test
    public void shouldWriteAndReadDescribeConfigsResponseWithConfigEntries()
    {
        int limit = new DescribeConfigsResponseFW.Builder().wrap(buffer, 0, buffer.capacity())
            .correlationId(5).throttleTimeMillis(0).resourceCount(1)
            .build().limit();
        // ResourceResponseFW starts where the response header ended, and a null errorMessage is
        // written in place of text.
        limit = new ResourceResponseFW.Builder().wrap(buffer, limit, buffer.capacity())
            .errorCode((short) 0).errorMessage((String) null).type((byte) 2).name("orders").configCount(2)
            .build().limit();
        limit = new ConfigResponseFW.Builder().wrap(buffer, limit, buffer.capacity())
            .name("cleanup.policy").value("compact").isReadOnly((byte) 0).isDefault((byte) 0).isSensitive((byte) 0)
            .build().limit();
        // The second config has a null value and is flagged both read-only and sensitive.
        limit = new ConfigResponseFW.Builder().wrap(buffer, limit, buffer.capacity())
            .name("password").value((String) null).isReadOnly((byte) 1).isDefault((byte) 0).isSensitive((byte) 1)
            .build().limit();

        DescribeConfigsResponseFW response = new DescribeConfigsResponseFW().wrap(buffer, 0, limit);
        ResourceResponseFW resource = new ResourceResponseFW().wrap(buffer, response.limit(), limit);
        ConfigResponseFW config = new ConfigResponseFW().wrap(buffer, resource.limit(), limit);

        assertThat(response.resourceCount(), equalTo(1));
        // The null message written by the builder reads back as a null string, not as an empty
        // one.
        assertThat(resource.errorMessage().asString(), nullValue());
        assertThat(resource.name().asString(), equalTo("orders"));
        assertThat(resource.configCount(), equalTo(2));
        assertThat(config.name().asString(), equalTo("cleanup.policy"));
        assertThat(config.value().asString(), equalTo("compact"));
        // Reusing the config flyweight moves it onto the next entry, and its limit after that
        // second entry must match the total limit.
        config.wrap(buffer, config.limit(), limit);
        assertThat(config.name().asString(), equalTo("password"));
        assertThat(config.value().asString(), nullValue());
        assertThat(config.isSensitive(), equalTo((byte) 1));
        assertThat(config.limit(), equalTo(limit));
        // A 10-byte window after the resource cannot hold the first config, whose name
        // "cleanup.policy" alone is 14 bytes, so tryWrap returns null.
        assertThat(new ConfigResponseFW().tryWrap(buffer, resource.limit(), resource.limit() + 10), nullValue());
    }
}
