/*
 * Round-trips AMQP security-layer values through their builders and readers. A Builder writes each
 * value into a 1024-byte buffer, and a reader rewraps those same bytes with tryWrap so the test
 * can check that every field reads back as written. The header test writes a bare 8-byte protocol
 * header, and the frame test nests a sasl-mechanisms security body inside a SASL frame header. The
 * third test builds init, challenge, response and outcome bodies and reads each back through the
 * security helper, which lets the test pick the variant.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.buffer;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.octets;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.string;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.symbols;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.text;

import java.util.function.Consumer;

import org.agrona.MutableDirectBuffer;
import org.junit.Test;

public class AmqpSecurityFWTest
{
    @Test
    public void shouldWriteAndReadProtocolHeader()
    {
        MutableDirectBuffer buffer = buffer();
        new AmqpProtocolHeaderFW.Builder().wrap(buffer, 0, buffer.capacity())
            .name(n -> n.set("AMQP".getBytes(US_ASCII)))
            .id(3)
            .major(1)
            .minor(0)
            .revision(0)
            .build();

        // The reader is bounded to 8 bytes, which the sizeof assertion below confirms is the
        // header's full size.
        AmqpProtocolHeaderFW header = new AmqpProtocolHeaderFW().tryWrap(buffer, 0, 8);

        assertThat(header.name().buffer().getStringWithoutLengthAscii(header.name().offset(), 4), equalTo("AMQP"));
        assertThat(header.id(), equalTo(3));
        assertThat(header.major(), equalTo(1));
        assertThat(header.minor(), equalTo(0));
        assertThat(header.revision(), equalTo(0));
        assertThat(header.sizeof(), equalTo(8));
    }

    @Test
    public void shouldWriteAndReadSaslMechanismsInFrame()
    {
        AmqpSaslMechanismsFW mechanisms = new AmqpSaslMechanismsFW.Builder().wrap(buffer(), 0, 1024)
            .mechanisms(symbols("PLAIN", "ANONYMOUS"))
            .build();
        AmqpSecurityFW security = security(s -> s.saslMechanisms(mechanisms));

        MutableDirectBuffer buffer = buffer();
        // The declared size is 8 plus the security body's size, so it covers the header bytes and
        // the nested body that follows them.
        new AmqpSaslFrameHeaderFW.Builder().wrap(buffer, 0, buffer.capacity())
            .size(8 + security.sizeof())
            .doff(2)
            .type(1)
            .security(security)
            .build();
        // The reader gets exactly the bytes the frame claims, 8 header bytes plus the security
        // body, and no more.
        AmqpSaslFrameHeaderFW frame = new AmqpSaslFrameHeaderFW().tryWrap(buffer, 0, 8 + security.sizeof());

        // size() is compared against a long, so it reads back as a long even though it was set
        // from an int sum.
        assertThat(frame.size(), equalTo(8L + security.sizeof()));
        assertThat(frame.doff(), equalTo(2));
        assertThat(frame.type(), equalTo(1));
        // ignored was never set, so the unset field is expected to read as zero.
        assertThat(frame.ignored(), equalTo(0));
        assertThat(frame.security().kind(), is(AmqpDescribedType.SASL_MECHANISMS));
        // The count of 2 matches the two symbols passed to symbols("PLAIN", "ANONYMOUS").
        assertThat(frame.security().saslMechanisms().mechanisms().fieldCount(), equalTo(2));
    }

    @Test
    public void shouldWriteAndReadSaslInitChallengeResponseAndOutcome()
    {
        // Each value here is built in its own fresh buffer from AmqpValues, so none overlaps the
        // security buffer it is later copied into.
        AmqpSaslInitFW init = new AmqpSaslInitFW.Builder().wrap(buffer(), 0, 1024)
            .mechanism(string("PLAIN"))
            .initialResponse(octets("\0user\0secret"))
            .hostname(string("example.com"))
            .build();
        AmqpSaslChallengeFW challenge = new AmqpSaslChallengeFW.Builder().wrap(buffer(), 0, 1024)
            .challenge(octets("nonce"))
            .build();
        AmqpSaslResponseFW response = new AmqpSaslResponseFW.Builder().wrap(buffer(), 0, 1024)
            .response(octets("proof"))
            .build();
        AmqpSaslOutcomeFW outcome = new AmqpSaslOutcomeFW.Builder().wrap(buffer(), 0, 1024)
            .code(AmqpSaslCode.AUTH)
            .additionalData(octets("why"))
            .build();

        // The helper copies init into a new security body and rereads it, so these reads show the
        // nested fields survived the copy.
        AmqpSaslInitFW readInit = security(s -> s.saslInit(init)).saslInit();
        assertThat(readInit.mechanism().asString(), equalTo("PLAIN"));
        // text reads the octets by length, so the embedded NUL bytes are kept rather than ending
        // the string.
        assertThat(text(readInit.initialResponse()), equalTo("\0user\0secret"));
        assertThat(readInit.hostname().asString(), equalTo("example.com"));

        AmqpSecurityFW readChallenge = security(s -> s.saslChallenge(challenge));
        assertThat(readChallenge.kind(), is(AmqpDescribedType.SASL_CHALLENGE));
        assertThat(text(readChallenge.saslChallenge().challenge()), equalTo("nonce"));

        AmqpSecurityFW readResponse = security(s -> s.saslResponse(response));
        assertThat(readResponse.kind(), is(AmqpDescribedType.SASL_RESPONSE));
        assertThat(text(readResponse.saslResponse().response()), equalTo("proof"));

        AmqpSaslOutcomeFW readOutcome = security(s -> s.saslOutcome(outcome)).saslOutcome();
        assertThat(readOutcome.code(), is(AmqpSaslCode.AUTH));
        assertThat(text(readOutcome.additionalData()), equalTo("why"));
    }

    /**
     * Builds one security body in a fresh buffer with whatever variant the mutator sets. It then
     * reads that body back with a reader capped at the built limit, so the reader sees no bytes
     * beyond those the builder wrote.
     */
    private static AmqpSecurityFW security(
        Consumer<AmqpSecurityFW.Builder> mutator)
    {
        MutableDirectBuffer buffer = buffer();
        AmqpSecurityFW.Builder builder = new AmqpSecurityFW.Builder().wrap(buffer, 0, buffer.capacity());
        mutator.accept(builder);
        // build() finishes the body, and its limit marks where the body ends; that limit becomes
        // the reader's maxLimit.
        int limit = builder.build().limit();
        return new AmqpSecurityFW().tryWrap(buffer, 0, limit);
    }
}
