/*
 * Round-trips every delivery-state variant through AmqpDeliveryStateFW. Each test builds an inner
 * outcome into a scratch buffer from AmqpValues.buffer(), hands it to one branch of the union
 * builder, and reads it back. The state helper owns the write-then-read sequence, so each
 * assertion sees only bytes that a fresh builder wrote and that a reader accepted within the exact
 * encoded limit.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.buffer;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.errorList;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.fields;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.entries;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.octets;
import static org.zenlavo.nukleus.amqp.internal.types.codec.AmqpValues.text;

import java.util.function.Consumer;

import org.agrona.MutableDirectBuffer;
import org.junit.Test;

public class AmqpDeliveryStateFWTest
{
    @Test
    public void shouldWriteAndReadReceivedAcceptedAndReleased()
    {
        // The inner flyweight is built in its own buffer with a 1024-byte max limit; it is then
        // passed whole to the union builder.
        AmqpReceivedFW received = new AmqpReceivedFW.Builder().wrap(buffer(), 0, 1024)
            .sectionNumber(2L)
            .sectionOffset(300L)
            .build();

        // The union kind comes from which builder method ran, so received(...) yields RECEIVED.
        // The reader gets the two numbers from the state buffer, not from the buffer received was
        // built in.
        AmqpDeliveryStateFW readReceived = state(s -> s.received(received));
        assertThat(readReceived.kind(), is(AmqpDescribedType.RECEIVED));
        assertThat(readReceived.received().sectionNumber(), equalTo(2L));
        assertThat(readReceived.received().sectionOffset(), equalTo(300L));

        // An accepted outcome with no fields is written as the zero-field list form, which is why
        // its kind is LIST0 rather than a sized list.
        AmqpDeliveryStateFW accepted = state(s -> s.accepted(l -> {}));
        assertThat(accepted.kind(), is(AmqpDescribedType.ACCEPTED));
        assertThat(accepted.accepted().kind(), is(AmqpType.LIST0));

        // AmqpList(...) is the builder branch that produces RELEASED here; with an empty mutator
        // the body carries zero fields.
        AmqpDeliveryStateFW released = state(s -> s.AmqpList(l -> {}));
        assertThat(released.kind(), is(AmqpDescribedType.RELEASED));
        assertThat(released.AmqpList().fieldCount(), equalTo(0));
    }

    @Test
    public void shouldWriteAndReadRejectedWithErrorAndModified()
    {
        // The error list comes from the shared helper, and its condition and description are
        // checked two levels down on read.
        AmqpRejectedFW rejected = new AmqpRejectedFW.Builder().wrap(buffer(), 0, 1024)
            .error(errorList(AmqpErrorType.DECODE_ERROR, "bad frame"))
            .build();
        // deliveryFailed and undeliverableHere are written and read as the ints 1 and 0. The
        // annotation map is rendered by entries as key=value so it can be compared as one string.
        AmqpModifiedFW modified = new AmqpModifiedFW.Builder().wrap(buffer(), 0, 1024)
            .deliveryFailed(1)
            .undeliverableHere(0)
            .messageAnnotations(fields("x-opt-reason", "retry"))
            .build();

        AmqpDeliveryStateFW readRejected = state(s -> s.rejected(rejected));
        assertThat(readRejected.kind(), is(AmqpDescribedType.REJECTED));
        assertThat(readRejected.rejected().error().condition(), is(AmqpErrorType.DECODE_ERROR));
        assertThat(readRejected.rejected().error().description().asString(), equalTo("bad frame"));

        // modified() is called directly on what state returns, so a null from tryWrap would
        // surface here as a NullPointerException.
        AmqpModifiedFW readModified = state(s -> s.modified(modified)).modified();
        assertThat(readModified.deliveryFailed(), equalTo(1));
        assertThat(readModified.undeliverableHere(), equalTo(0));
        assertThat(entries(readModified.messageAnnotations()), equalTo("x-opt-reason=retry"));
    }

    @Test
    public void shouldWriteAndReadDeclaredAndTransactionalState()
    {
        AmqpDeclaredFW declared = new AmqpDeclaredFW.Builder().wrap(buffer(), 0, 1024)
            .txnId(octets("txn-1"))
            .build();
        // The transactional state nests a second union: its outcome is chosen through o.released,
        // and the reader later reports that inner kind as RELEASED.
        AmqpTransactionalStateFW transactional = new AmqpTransactionalStateFW.Builder().wrap(buffer(), 0, 1024)
            .txnId(octets("txn-1"))
            .outcome(o -> o.released(l -> {}))
            .build();

        AmqpDeliveryStateFW readDeclared = state(s -> s.declared(declared));
        assertThat(readDeclared.kind(), is(AmqpDescribedType.DECLARED));
        // text decodes the binary txnId so it can be compared with the string it was built from.
        assertThat(text(readDeclared.declared().txnId()), equalTo("txn-1"));

        AmqpDeliveryStateFW readTransactional = state(s -> s.transactionalState(transactional));
        assertThat(readTransactional.kind(), is(AmqpDescribedType.TRANSACTIONAL_STATE));
        assertThat(text(readTransactional.transactionalState().txnId()), equalTo("txn-1"));
        assertThat(readTransactional.transactionalState().outcome().kind(), is(AmqpDescribedType.RELEASED));
    }

    /**
     * Writes one delivery state into a fresh buffer and wraps a reader over exactly the bytes
     * written.
     */
    private static AmqpDeliveryStateFW state(
        Consumer<AmqpDeliveryStateFW.Builder> mutator)
    {
        MutableDirectBuffer buffer = buffer();
        // The builder may use the whole capacity; the real encoded length is known only after
        // build().
        AmqpDeliveryStateFW.Builder builder = new AmqpDeliveryStateFW.Builder().wrap(buffer, 0, buffer.capacity());
        mutator.accept(builder);
        int limit = builder.build().limit();
        // Wrapping to limit rather than capacity makes the reader prove the encoding is complete.
        // tryWrap returns null instead of throwing when it is not.
        return new AmqpDeliveryStateFW().tryWrap(buffer, 0, limit);
    }
}
