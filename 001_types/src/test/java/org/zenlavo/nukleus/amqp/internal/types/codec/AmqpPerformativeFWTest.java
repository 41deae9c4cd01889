/*
 * Round-trips each AMQP performative through the AmqpPerformativeFW union. Every test builds the
 * performative body in its own scratch buffer, passes it to the matching union branch, then reads
 * the body back from the frame buffer. Beyond the values that are set, the tests pin down how
 * unset fields behave: has* reports false and getters return the DEFAULT_VALUE_* constants. Nested
 * unions (source, target, delivery state, error) are built through lambdas that each pick one
 * branch, and their kind is checked on read.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.array;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.buffer;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.errorList;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.fields;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.entries;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.octets;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.string;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.symbols;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.text;

import java.util.function.Consumer;

import org.agrona.MutableDirectBuffer;
import org.junit.Test;

public class AmqpPerformativeFWTest
{
    @Test
    public void shouldWriteAndReadOpen()
    {
        // Each field goes through a typed builder setter; the array, symbols and fields helpers
        // supply composite values that are already encoded.
        AmqpOpenFW open = new AmqpOpenFW.Builder().wrap(buffer(), 0, 1024)
            .containerId(string("container"))
            .hostname(string("example.com"))
            .maxFrameSize(65536L)
            .channelMax(255)
            .idleTimeOut(30000L)
            .outgoingLocales(array(new AmqpIETFLanguageTagFW.Builder(), new AmqpIETFLanguageTagFW(), "en-US"))
            .incomingLocales(array(new AmqpIETFLanguageTagFW.Builder(), new AmqpIETFLanguageTagFW(), "de-DE", "fr-FR"))
            .offeredCapabilities(symbols("ANONYMOUS-RELAY"))
            .desiredCapabilities(symbols("DELAYED_DELIVERY", "SHARED-SUBS"))
            .properties(fields("product", "zenlavo"))
            .build();

        // The union records which branch was written, so kind() reports OPEN.
        AmqpPerformativeFW frame = performative(p -> p.open(open));

        assertThat(frame.kind(), is(AmqpDescribedType.OPEN));
        AmqpOpenFW read = frame.open();
        assertThat(read.containerId().asString(), equalTo("container"));
        assertThat(read.hostname().asString(), equalTo("example.com"));
        assertThat(read.maxFrameSize(), equalTo(65536L));
        assertThat(read.channelMax(), equalTo(255));
        assertThat(read.idleTimeOut(), equalTo(30000L));
        assertThat(read.outgoingLocales().fieldCount(), equalTo(1));
        assertThat(read.incomingLocales().fieldCount(), equalTo(2));
        assertThat(read.offeredCapabilities().fieldCount(), equalTo(1));
        assertThat(read.desiredCapabilities().fieldCount(), equalTo(2));
        // Array items share one width: the longer symbol has 16 characters, and one length byte
        // makes 17.
        assertThat(read.desiredCapabilities().maxLength(), equalTo(1 + "DELAYED_DELIVERY".length()));
        assertThat(entries(read.properties()), equalTo("product=zenlavo"));
    }

    @Test
    public void shouldReadAbsentOpenFieldsAsDefaults()
    {
        // Only the first and fourth open fields are set; the two between them are left absent.
        AmqpOpenFW open = new AmqpOpenFW.Builder().wrap(buffer(), 0, 1024)
            .containerId(string("container"))
            .channelMax(7)
            .build();

        AmqpOpenFW read = performative(p -> p.open(open)).open();

        // The list still carries 4 fields because hostname and maxFrameSize hold their places
        // before channelMax. Unset fields after channelMax are not counted.
        assertThat(read.fieldCount(), equalTo(4));
        assertThat(read.hasHostname(), is(false));
        // An absent maxFrameSize reads as the class default rather than as zero.
        assertThat(read.maxFrameSize(), equalTo(AmqpOpenFW.DEFAULT_VALUE_MAX_FRAME_SIZE));
        assertThat(read.channelMax(), equalTo(7));
        assertThat(read.hasIdleTimeOut(), is(false));
        assertThat(read.hasProperties(), is(false));
    }

    @Test
    public void shouldWriteAndReadBegin()
    {
        // handleMax and properties are left unset so their defaults can be checked beside the
        // fields that are set.
        AmqpBeginFW begin = new AmqpBeginFW.Builder().wrap(buffer(), 0, 1024)
            .remoteChannel(1)
            .nextOutgoingId(2L)
            .incomingWindow(300L)
            .outgoingWindow(70000L)
            .offeredCapabilities(symbols("one"))
            .build();

        AmqpBeginFW read = performative(p -> p.begin(begin)).begin();

        assertThat(read.remoteChannel(), equalTo(1));
        assertThat(read.nextOutgoingId(), equalTo(2L));
        assertThat(read.incomingWindow(), equalTo(300L));
        assertThat(read.outgoingWindow(), equalTo(70000L));
        assertThat(read.hasHandleMax(), is(false));
        // Without handleMax, hasHandleMax is false, yet the getter still returns
        // DEFAULT_VALUE_HANDLE_MAX.
        assertThat(read.handleMax(), equalTo(AmqpBeginFW.DEFAULT_VALUE_HANDLE_MAX));
        assertThat(read.offeredCapabilities().fieldCount(), equalTo(1));
        assertThat(read.hasProperties(), is(false));
    }

    @Test
    public void shouldWriteAndReadAttachWithSourceAndTarget()
    {
        // The source terminus sets durability, expiry, distribution mode and a nested default
        // outcome; dynamic is written as 0 explicitly.
        AmqpSourceListFW source = new AmqpSourceListFW.Builder().wrap(buffer(), 0, 1024)
            .address(string("queue://in"))
            .durable(AmqpTerminusDurability.UNSETTLED_STATE)
            .expiryPolicy(AmqpTerminusExpiryPolicy.NEVER)
            .timeout(60L)
            .dynamic(0)
            .distributionMode(AmqpStandardDistributionMode.COPY)
            .defaultOutcome(o -> o.accepted(l -> {}))
            .outcomes(symbols("amqp:accepted:list"))
            .build();
        AmqpTargetListFW target = new AmqpTargetListFW.Builder().wrap(buffer(), 0, 1024)
            .address(string("queue://out"))
            .durable(AmqpTerminusDurability.CONFIGURATION)
            .build();
        // Source and target are unions: each lambda picks the list branch and embeds the terminus
        // built above.
        AmqpAttachFW attach = new AmqpAttachFW.Builder().wrap(buffer(), 0, 1024)
            .name(string("link"))
            .handle(3L)
            .role(AmqpRole.RECEIVER)
            .sndSettleMode(AmqpSenderSettleMode.SETTLED)
            .rcvSettleMode(AmqpReceiverSettleMode.SECOND)
            .source(s -> s.sourceList(source))
            .target(t -> t.targetList(target))
            .initialDeliveryCount(5L)
            .maxMessageSize(1L << 20)
            .build();

        AmqpAttachFW read = performative(p -> p.attach(attach)).attach();

        assertThat(read.name().asString(), equalTo("link"));
        assertThat(read.handle(), equalTo(3L));
        assertThat(read.role(), is(AmqpRole.RECEIVER));
        assertThat(read.sndSettleMode(), is(AmqpSenderSettleMode.SETTLED));
        assertThat(read.rcvSettleMode(), is(AmqpReceiverSettleMode.SECOND));
        // sourceList() reads the branch written by s.sourceList, and the nested default outcome
        // keeps its ACCEPTED kind.
        AmqpSourceListFW readSource = read.source().sourceList();
        assertThat(readSource.address().asString(), equalTo("queue://in"));
        assertThat(readSource.durable(), is(AmqpTerminusDurability.UNSETTLED_STATE));
        assertThat(readSource.expiryPolicy(), is(AmqpTerminusExpiryPolicy.NEVER));
        assertThat(readSource.timeout(), equalTo(60L));
        assertThat(readSource.distributionMode(), is(AmqpStandardDistributionMode.COPY));
        assertThat(readSource.defaultOutcome().kind(), is(AmqpDescribedType.ACCEPTED));
        assertThat(readSource.outcomes().fieldCount(), equalTo(1));
        // The target union reports TARGET because targetList was the branch written.
        assertThat(read.target().kind(), is(AmqpDescribedType.TARGET));
        assertThat(read.target().targetList().address().asString(), equalTo("queue://out"));
        assertThat(read.target().targetList().durable(), is(AmqpTerminusDurability.CONFIGURATION));
        // unsettled and incompleteUnsettled were never written: hasUnsettled is false and
        // incompleteUnsettled reads as 0.
        assertThat(read.hasUnsettled(), is(false));
        assertThat(read.incompleteUnsettled(), equalTo(0));
        assertThat(read.initialDeliveryCount(), equalTo(5L));
        assertThat(read.maxMessageSize(), equalTo(1L << 20));
        assertThat(read.hasOfferedCapabilities(), is(false));
    }

    @Test
    public void shouldWriteAndReadAttachWithCoordinatorTarget()
    {
        MutableDirectBuffer capabilities = buffer();
        // The coordinator's capabilities are an array of transaction-capability items, built in
        // their own buffer with a single LOCAL_TRANSACTIONS entry.
        AmqpArrayFW<AmqpTransactionCapabilityFW> local = new AmqpArrayFW.Builder<>(
                new AmqpTransactionCapabilityFW.Builder(), new AmqpTransactionCapabilityFW())
            .wrap(capabilities, 0, capabilities.capacity())
            .item(c -> c.set(AmqpTransactionCapability.LOCAL_TRANSACTIONS))
            .build();
        AmqpCoordinatorFW coordinator = new AmqpCoordinatorFW.Builder().wrap(buffer(), 0, 1024)
            .capabilities(local)
            .build();
        // No source or sndSettleMode is set, so the read checks for an absent source and the
        // default settle mode.
        AmqpAttachFW attach = new AmqpAttachFW.Builder().wrap(buffer(), 0, 1024)
            .name(string("txn"))
            .handle(0L)
            .role(AmqpRole.SENDER)
            .target(t -> t.coordinatorList(coordinator))
            .build();

        AmqpAttachFW read = performative(p -> p.attach(attach)).attach();

        assertThat(read.role(), is(AmqpRole.SENDER));
        assertThat(read.sndSettleMode(), is(AmqpAttachFW.DEFAULT_VALUE_SND_SETTLE_MODE));
        assertThat(read.hasSource(), is(false));
        // The same target union now holds the coordinator branch, so kind() reports COORDINATOR.
        assertThat(read.target().kind(), is(AmqpDescribedType.COORDINATOR));
        assertThat(read.target().coordinatorList().capabilities().fieldCount(), equalTo(1));
    }

    @Test
    public void shouldWriteAndReadFlow()
    {
        // Every flow field up to drain is set; echo is not, so it must read as its default.
        AmqpFlowFW flow = new AmqpFlowFW.Builder().wrap(buffer(), 0, 1024)
            .nextIncomingId(1L)
            .incomingWindow(2048L)
            .nextOutgoingId(3L)
            .outgoingWindow(4096L)
            .handle(0L)
            .deliveryCount(6L)
            .linkCredit(100L)
            .available(8L)
            .drain(1)
            .build();

        AmqpFlowFW read = performative(p -> p.flow(flow)).flow();

        assertThat(read.nextIncomingId(), equalTo(1L));
        assertThat(read.incomingWindow(), equalTo(2048L));
        assertThat(read.nextOutgoingId(), equalTo(3L));
        assertThat(read.outgoingWindow(), equalTo(4096L));
        // A handle of 0 was set explicitly and must read back as 0.
        assertThat(read.handle(), equalTo(0L));
        assertThat(read.deliveryCount(), equalTo(6L));
        assertThat(read.linkCredit(), equalTo(100L));
        assertThat(read.available(), equalTo(8L));
        assertThat(read.drain(), equalTo(1));
        assertThat(read.echo(), equalTo(AmqpFlowFW.DEFAULT_VALUE_ECHO));
    }

    @Test
    public void shouldWriteAndReadTransfer()
    {
        // resume and aborted are left unset; state is the delivery-state union holding an empty
        // accepted list.
        AmqpTransferFW transfer = new AmqpTransferFW.Builder().wrap(buffer(), 0, 1024)
            .handle(1L)
            .deliveryId(2L)
            .deliveryTag(octets("tag"))
            .messageFormat(0L)
            .settled(1)
            .more(1)
            .rcvSettleMode(AmqpReceiverSettleMode.FIRST)
            .state(s -> s.accepted(l -> {}))
            .build();

        AmqpTransferFW read = performative(p -> p.transfer(transfer)).transfer();

        assertThat(read.handle(), equalTo(1L));
        assertThat(read.deliveryId(), equalTo(2L));
        // text decodes the binary delivery tag so it can be compared with a string.
        assertThat(text(read.deliveryTag()), equalTo("tag"));
        assertThat(read.messageFormat(), equalTo(0L));
        assertThat(read.settled(), equalTo(1));
        assertThat(read.more(), equalTo(1));
        assertThat(read.rcvSettleMode(), is(AmqpReceiverSettleMode.FIRST));
        assertThat(read.state().kind(), is(AmqpDescribedType.ACCEPTED));
        assertThat(read.resume(), equalTo(AmqpTransferFW.DEFAULT_VALUE_RESUME));
        assertThat(read.aborted(), equalTo(AmqpTransferFW.DEFAULT_VALUE_ABORTED));
    }

    @Test
    public void shouldWriteAndReadDisposition()
    {
        // batchable is left unset so its default can be confirmed on read.
        AmqpDispositionFW disposition = new AmqpDispositionFW.Builder().wrap(buffer(), 0, 1024)
            .role(AmqpRole.RECEIVER)
            .first(10L)
            .last(12L)
            .settled(1)
            .state(s -> s.accepted(l -> {}))
            .build();

        AmqpDispositionFW read = performative(p -> p.disposition(disposition)).disposition();

        assertThat(read.role(), is(AmqpRole.RECEIVER));
        assertThat(read.first(), equalTo(10L));
        assertThat(read.last(), equalTo(12L));
        assertThat(read.settled(), equalTo(1));
        assertThat(read.state().kind(), is(AmqpDescribedType.ACCEPTED));
        assertThat(read.batchable(), equalTo(AmqpDispositionFW.DEFAULT_VALUE_BATCHABLE));
    }

    @Test
    public void shouldWriteAndReadDetachAndEndWithErrorAndClose()
    {
        // One error list is embedded in both detach and end, each through the errorList branch of
        // its own error union.
        AmqpErrorListFW error = errorList(AmqpErrorType.LINK_DETACH_FORCED, "gone");
        AmqpDetachFW detach = new AmqpDetachFW.Builder().wrap(buffer(), 0, 1024)
            .handle(9L)
            .closed(1)
            .error(e -> e.errorList(error))
            .build();
        AmqpEndFW end = new AmqpEndFW.Builder().wrap(buffer(), 0, 1024)
            .error(e -> e.errorList(error))
            .build();
        // A close with no fields set encodes an empty list.
        AmqpCloseFW close = new AmqpCloseFW.Builder().wrap(buffer(), 0, 1024).build();

        AmqpDetachFW readDetach = performative(p -> p.detach(detach)).detach();
        assertThat(readDetach.handle(), equalTo(9L));
        assertThat(readDetach.closed(), equalTo(1));
        assertThat(readDetach.error().errorList().condition(), is(AmqpErrorType.LINK_DETACH_FORCED));
        assertThat(readDetach.error().errorList().description().asString(), equalTo("gone"));

        AmqpEndFW readEnd = performative(p -> p.end(end)).end();
        // The error union of end reports ERROR, and the error list inside it has no info map.
        assertThat(readEnd.error().kind(), is(AmqpDescribedType.ERROR));
        assertThat(readEnd.error().errorList().condition(), is(AmqpErrorType.LINK_DETACH_FORCED));
        assertThat(readEnd.error().errorList().hasInfo(), is(false));

        AmqpPerformativeFW readClose = performative(p -> p.close(close));
        assertThat(readClose.kind(), is(AmqpDescribedType.CLOSE));
        // Zero fields means the error is absent, so hasError is false.
        assertThat(readClose.close().fieldCount(), equalTo(0));
        assertThat(readClose.close().hasError(), is(false));
    }

    /**
     * Writes one performative into a fresh buffer and wraps a reader over exactly the encoded
     * bytes.
     */
    private static AmqpPerformativeFW performative(
        Consumer<AmqpPerformativeFW.Builder> mutator)
    {
        MutableDirectBuffer frame = buffer();
        AmqpPerformativeFW.Builder builder = new AmqpPerformativeFW.Builder().wrap(frame, 0, frame.capacity());
        mutator.accept(builder);
        // The builder could use the whole capacity, so its limit after build() is what marks the
        // end of the written bytes.
        int limit = builder.build().limit();
        AmqpPerformativeFW performative = new AmqpPerformativeFW().tryWrap(frame, 0, limit);
        // Fails the test here when tryWrap rejects the frame, rather than with a
        // NullPointerException in the caller.
        assertThat(performative == null, is(false));
        return performative;
    }
}
