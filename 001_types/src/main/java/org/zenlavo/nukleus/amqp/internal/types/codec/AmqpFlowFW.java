/*
 * Reads and writes an AMQP flow performative, laid out as a list of up to eleven fields, directly
 * in an Agrona buffer without copying field values out. AmqpFlowFW wraps an encoded list through
 * an inner list flyweight, walks its fields in order and records in a bitmask which fields hold a
 * value, while getters read through per-field flyweights wrapped at those positions. The nested
 * Builder appends fields in index order through an inner list builder, and writes the one-byte
 * null encoding for any skipped optional field before a later field. It tracks progress in
 * lastFieldSet so that required fields and ordering are checked by assertions.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.text.MessageFormat;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;

/**
 * Read-side flyweight; it stays valid only while the wrapped buffer is unchanged, because getters
 * decode from the buffer on each call rather than from a stored copy.
 */
public final class AmqpFlowFW extends ListFW
{
    /**
     * Each field has a position in the list and a bit in bitmask equal to 1 shifted left by that
     * position, so index 4 maps to mask 0x10.
     */
    private static final int INDEX_NEXT_INCOMING_ID = 0;
    private static final long MASK_NEXT_INCOMING_ID = 0x0000000000000001L;
    private static final int INDEX_INCOMING_WINDOW = 1;
    private static final long MASK_INCOMING_WINDOW = 0x0000000000000002L;
    private static final int INDEX_NEXT_OUTGOING_ID = 2;
    private static final long MASK_NEXT_OUTGOING_ID = 0x0000000000000004L;
    private static final int INDEX_OUTGOING_WINDOW = 3;
    private static final long MASK_OUTGOING_WINDOW = 0x0000000000000008L;
    private static final int INDEX_HANDLE = 4;
    private static final long MASK_HANDLE = 0x0000000000000010L;
    private static final int INDEX_DELIVERY_COUNT = 5;
    private static final long MASK_DELIVERY_COUNT = 0x0000000000000020L;
    private static final int INDEX_LINK_CREDIT = 6;
    private static final long MASK_LINK_CREDIT = 0x0000000000000040L;
    private static final int INDEX_AVAILABLE = 7;
    private static final long MASK_AVAILABLE = 0x0000000000000080L;
    private static final int INDEX_DRAIN = 8;
    private static final long MASK_DRAIN = 0x0000000000000100L;
    /**
     * Returned by drain() and echo() when the field is absent, whether it was encoded as null or
     * lay beyond the end of a shorter list.
     */
    public static final int DEFAULT_VALUE_DRAIN = 0;
    private static final int INDEX_ECHO = 9;
    private static final long MASK_ECHO = 0x0000000000000200L;
    public static final int DEFAULT_VALUE_ECHO = 0;
    private static final int INDEX_PROPERTIES = 10;
    private static final long MASK_PROPERTIES = 0x0000000000000400L;
    private static final byte MISSING_FIELD_BYTE = (byte) 0x40; // Missing nullable fields are encoded as Null.
    private static final int MISSING_FIELD_BYTE_SIZE = Byte.BYTES;

    /**
     * These child flyweights are created once per instance and rewrapped over the current buffer
     * on each wrap, so getters return values from the most recent wrap only.
     */
    private AmqpTransferNumberFW nextIncomingIdRO = new AmqpTransferNumberFW();
    private AmqpUIntFW incomingWindowRO = new AmqpUIntFW();
    private AmqpTransferNumberFW nextOutgoingIdRO = new AmqpTransferNumberFW();
    private AmqpUIntFW outgoingWindowRO = new AmqpUIntFW();
    private AmqpHandleFW handleRO = new AmqpHandleFW();
    private AmqpSequenceNoFW deliveryCountRO = new AmqpSequenceNoFW();
    private AmqpUIntFW linkCreditRO = new AmqpUIntFW();
    private AmqpUIntFW availableRO = new AmqpUIntFW();
    private AmqpBooleanFW drainRO = new AmqpBooleanFW();
    private AmqpBooleanFW echoRO = new AmqpBooleanFW();
    private AmqpFieldsFW<AmqpValueFW> propertiesRO = new AmqpFieldsFW<>(new AmqpSymbolFW(), new AmqpValueFW());

    /**
     * Inner list flyweight that decodes the list header; length, field count, the field bytes and
     * the overall limit are all delegated to it.
     */
    private AmqpListFW amqpListRO = new AmqpListFW();

    /**
     * One bit per field, set during wrap or tryWrap when that field was decoded with a value; it
     * is reset to zero at the start of each wrap.
     */
    private long bitmask;

    /**
     * Asserts that the field was present; with assertions disabled it reads whatever the child
     * flyweight last wrapped, so callers should check hasNextIncomingId first.
     */
    public long nextIncomingId()
    {
        assert (bitmask & MASK_NEXT_INCOMING_ID) != 0 : "Field \"nextIncomingId\" is not set";
        return nextIncomingIdRO.get();
    }

    public boolean hasNextIncomingId()
    {
        return (bitmask & MASK_NEXT_INCOMING_ID) != 0;
    }

    public long incomingWindow()
    {
        assert (bitmask & MASK_INCOMING_WINDOW) != 0 : "Field \"incomingWindow\" is not set";
        return incomingWindowRO.get();
    }

    public boolean hasIncomingWindow()
    {
        return (bitmask & MASK_INCOMING_WINDOW) != 0;
    }

    public long nextOutgoingId()
    {
        assert (bitmask & MASK_NEXT_OUTGOING_ID) != 0 : "Field \"nextOutgoingId\" is not set";
        return nextOutgoingIdRO.get();
    }

    public boolean hasNextOutgoingId()
    {
        return (bitmask & MASK_NEXT_OUTGOING_ID) != 0;
    }

    public long outgoingWindow()
    {
        assert (bitmask & MASK_OUTGOING_WINDOW) != 0 : "Field \"outgoingWindow\" is not set";
        return outgoingWindowRO.get();
    }

    public boolean hasOutgoingWindow()
    {
        return (bitmask & MASK_OUTGOING_WINDOW) != 0;
    }

    public long handle()
    {
        assert (bitmask & MASK_HANDLE) != 0 : "Field \"handle\" is not set";
        return handleRO.get();
    }

    public boolean hasHandle()
    {
        return (bitmask & MASK_HANDLE) != 0;
    }

    public long deliveryCount()
    {
        assert (bitmask & MASK_DELIVERY_COUNT) != 0 : "Field \"deliveryCount\" is not set";
        return deliveryCountRO.get();
    }

    public boolean hasDeliveryCount()
    {
        return (bitmask & MASK_DELIVERY_COUNT) != 0;
    }

    public long linkCredit()
    {
        assert (bitmask & MASK_LINK_CREDIT) != 0 : "Field \"linkCredit\" is not set";
        return linkCreditRO.get();
    }

    public boolean hasLinkCredit()
    {
        return (bitmask & MASK_LINK_CREDIT) != 0;
    }

    public long available()
    {
        assert (bitmask & MASK_AVAILABLE) != 0 : "Field \"available\" is not set";
        return availableRO.get();
    }

    public boolean hasAvailable()
    {
        return (bitmask & MASK_AVAILABLE) != 0;
    }

    /**
     * Unlike the other getters, this one has no assertion and falls back to DEFAULT_VALUE_DRAIN
     * when the bit is clear.
     */
    public int drain()
    {
        return (bitmask & MASK_DRAIN) != 0L ? drainRO.get() : DEFAULT_VALUE_DRAIN;
    }

    public boolean hasDrain()
    {
        return (bitmask & MASK_DRAIN) != 0;
    }

    public int echo()
    {
        return (bitmask & MASK_ECHO) != 0L ? echoRO.get() : DEFAULT_VALUE_ECHO;
    }

    public boolean hasEcho()
    {
        return (bitmask & MASK_ECHO) != 0;
    }

    /**
     * Returns the shared child flyweight itself, so its contents change when this flyweight is
     * wrapped again.
     */
    public AmqpFieldsFW<AmqpValueFW> properties()
    {
        assert (bitmask & MASK_PROPERTIES) != 0 : "Field \"properties\" is not set";
        return propertiesRO;
    }

    public boolean hasProperties()
    {
        return (bitmask & MASK_PROPERTIES) != 0;
    }


    /**
     * Overridden so that length, count and field bytes come from the inner list flyweight, which
     * decodes the list encoding on behalf of this type.
     */
    @Override
    public int length()
    {
        return amqpListRO.get().length();
    }

    @Override
    public int fieldCount()
    {
        return amqpListRO.get().fieldCount();
    }

    @Override
    public DirectBuffer fields()
    {
        return amqpListRO.get().fields();
    }

    /**
     * Decodes the list and its fields, throwing through checkLimit when the encoding runs past the
     * bounds; tryWrap is the variant that returns null instead.
     */
    @Override
    public AmqpFlowFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);
        // The inner list is wrapped at the same offset, and limit() relies on it, so it must be
        // wrapped before limit() is read below.
        amqpListRO.wrap(buffer, offset, maxLimit);
        final int limit = limit();
        checkLimit(limit, maxLimit);

        // fieldCount comes from the encoded list header, so a shorter list leaves trailing fields
        // absent and their bits clear.
        final int fieldCount = fieldCount();
        bitmask = 0L;
        DirectBuffer fieldsBuffer = fields();
        // Field offsets are relative to the buffer returned by fields(), whose first field starts
        // at index 0; each case advances fieldLimit to the end of the field it consumed.
        int fieldLimit = 0;
        for (int field = 0; field < fieldCount; field++)
        {
            // At least one byte must remain so the null-marker byte can be inspected before
            // choosing how to decode the field.
            checkLimit(fieldLimit + 1, limit);
            switch(field)
            {
                case INDEX_NEXT_INCOMING_ID:
                    // A first byte equal to MISSING_FIELD_BYTE means the field is encoded as null,
                    // so its bit stays clear and exactly one byte is skipped; otherwise the child
                    // flyweight decodes it and its limit gives the next field offset. For example,
                    // a four-field list with all values present ends with bitmask
                    // 0x000000000000000F.
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        nextIncomingIdRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = nextIncomingIdRO.limit();
                        bitmask |= MASK_NEXT_INCOMING_ID;
                    }
                    else
                    {
                        // Missing nullable fields are encoded as Null
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                // The three window and outgoing-id fields are decoded without a null check, since
                // the builder always writes a value for them.
                case INDEX_INCOMING_WINDOW:
                {
                    incomingWindowRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = incomingWindowRO.limit();
                    bitmask |= MASK_INCOMING_WINDOW;
                    break;
                }
                case INDEX_NEXT_OUTGOING_ID:
                {
                    nextOutgoingIdRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = nextOutgoingIdRO.limit();
                    bitmask |= MASK_NEXT_OUTGOING_ID;
                    break;
                }
                case INDEX_OUTGOING_WINDOW:
                {
                    outgoingWindowRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = outgoingWindowRO.limit();
                    bitmask |= MASK_OUTGOING_WINDOW;
                    break;
                }
                case INDEX_HANDLE:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        handleRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = handleRO.limit();
                        bitmask |= MASK_HANDLE;
                    }
                    else
                    {
                        // Missing nullable fields are encoded as Null
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_DELIVERY_COUNT:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        deliveryCountRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = deliveryCountRO.limit();
                        bitmask |= MASK_DELIVERY_COUNT;
                    }
                    else
                    {
                        // Missing nullable fields are encoded as Null
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_LINK_CREDIT:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        linkCreditRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = linkCreditRO.limit();
                        bitmask |= MASK_LINK_CREDIT;
                    }
                    else
                    {
                        // Missing nullable fields are encoded as Null
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_AVAILABLE:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        availableRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = availableRO.limit();
                        bitmask |= MASK_AVAILABLE;
                    }
                    else
                    {
                        // Missing nullable fields are encoded as Null
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_DRAIN:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        drainRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = drainRO.limit();
                        bitmask |= MASK_DRAIN;
                    }
                    else
                    {
                        // Missing nullable fields are encoded as Null
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_ECHO:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        echoRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = echoRO.limit();
                        bitmask |= MASK_ECHO;
                    }
                    else
                    {
                        // Missing nullable fields are encoded as Null
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_PROPERTIES:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        propertiesRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = propertiesRO.limit();
                        bitmask |= MASK_PROPERTIES;
                    }
                    else
                    {
                        // Missing nullable fields are encoded as Null
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
            // Positions past the properties field are ignored, and fieldLimit is not advanced for
            // them.
            default:
                break;
            }
        }

        // The offset after the last decoded field must not exceed the list limit.
        checkLimit(fieldLimit, limit);
        return this;
    }

    /**
     * Same decoding as wrap, but returns null at the first bounds or child-decode failure instead
     * of throwing; bitmask may then hold bits for the fields decoded before the failure.
     */
    @Override
    public AmqpFlowFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The superclass and the inner list must both accept the buffer before any field is
        // inspected.
        if (null == super.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }

        if (null == amqpListRO.tryWrap(buffer, offset, maxLimit))
        {
            return null;
        }
        final int limit = limit();
        // The list limit computed from its header must lie within maxLimit, or the encoding is
        // incomplete.
        if (limit > maxLimit)
        {
            return null;
        }

        final int fieldCount = fieldCount();
        bitmask = 0L;
        DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;
        for (int field = 0; field < fieldCount; field++)
        {
            // Returns null when no byte is left to read for the next field's first byte.
            if (fieldLimit + 1 > limit)
            {
                return null;
            }
            switch(field)
            {
                case INDEX_NEXT_INCOMING_ID:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (null == nextIncomingIdRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit))
                        {
                            return null;
                        }
                        fieldLimit = nextIncomingIdRO.limit();
                        bitmask |= MASK_NEXT_INCOMING_ID;
                    }
                    else
                    {
                        // Missing nullable fields are encoded as Null
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_INCOMING_WINDOW:
                {
                    if (null == incomingWindowRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit))
                    {
                        return null;
                    }
                    fieldLimit = incomingWindowRO.limit();
                    bitmask |= MASK_INCOMING_WINDOW;
                    break;
                }
                case INDEX_NEXT_OUTGOING_ID:
                {
                    if (null == nextOutgoingIdRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit))
                    {
                        return null;
                    }
                    fieldLimit = nextOutgoingIdRO.limit();
                    bitmask |= MASK_NEXT_OUTGOING_ID;
                    break;
                }
                case INDEX_OUTGOING_WINDOW:
                {
                    if (null == outgoingWindowRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit))
                    {
                        return null;
                    }
                    fieldLimit = outgoingWindowRO.limit();
                    bitmask |= MASK_OUTGOING_WINDOW;
                    break;
                }
                case INDEX_HANDLE:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (null == handleRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit))
                        {
                            return null;
                        }
                        fieldLimit = handleRO.limit();
                        bitmask |= MASK_HANDLE;
                    }
                    else
                    {
                        // Missing nullable fields are encoded as Null
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_DELIVERY_COUNT:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (null == deliveryCountRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit))
                        {
                            return null;
                        }
                        fieldLimit = deliveryCountRO.limit();
                        bitmask |= MASK_DELIVERY_COUNT;
                    }
                    else
                    {
                        // Missing nullable fields are encoded as Null
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_LINK_CREDIT:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (null == linkCreditRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit))
                        {
                            return null;
                        }
                        fieldLimit = linkCreditRO.limit();
                        bitmask |= MASK_LINK_CREDIT;
                    }
                    else
                    {
                        // Missing nullable fields are encoded as Null
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_AVAILABLE:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (null == availableRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit))
                        {
                            return null;
                        }
                        fieldLimit = availableRO.limit();
                        bitmask |= MASK_AVAILABLE;
                    }
                    else
                    {
                        // Missing nullable fields are encoded as Null
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_DRAIN:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (null == drainRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit))
                        {
                            return null;
                        }
                        fieldLimit = drainRO.limit();
                        bitmask |= MASK_DRAIN;
                    }
                    else
                    {
                        // Missing nullable fields are encoded as Null
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_ECHO:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (null == echoRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit))
                        {
                            return null;
                        }
                        fieldLimit = echoRO.limit();
                        bitmask |= MASK_ECHO;
                    }
                    else
                    {
                        // Missing nullable fields are encoded as Null
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_PROPERTIES:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (null == propertiesRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit))
                        {
                            return null;
                        }
                        fieldLimit = propertiesRO.limit();
                        bitmask |= MASK_PROPERTIES;
                    }
                    else
                    {
                        // Missing nullable fields are encoded as Null
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
            default:
                break;
            }
        }

        // Rejects encodings whose fields extend beyond the list limit.
        if (fieldLimit > limit)
        {
            return null;
        }
        return this;
    }

    /**
     * Limit is the end of the whole encoded list as reported by the inner list flyweight, not
     * fieldLimit from the field walk.
     */
    @Override
    public int limit()
    {
        return amqpListRO.limit();
    }

    /**
     * Builds a MessageFormat pattern in which each placeholder number is fixed per field, so
     * optional fields that are absent simply leave their argument unused.
     */
    @Override
    public String toString()
    {
        Object nextIncomingId = null;
        Object handle = null;
        Object deliveryCount = null;
        Object linkCredit = null;
        Object available = null;
        Object properties = null;
        StringBuilder format = new StringBuilder();
        // Argument 0 is the bitmask rendered as sixteen upper-case hex digits, for example
        // 0x000000000000000F.
        format.append("AMQP_FLOW [bitmask={0}");
        if (hasNextIncomingId())
        {
            format.append(", nextIncomingId={1}");
            nextIncomingId = nextIncomingId();
        }
        format.append(", incomingWindow={2}");
        format.append(", nextOutgoingId={3}");
        format.append(", outgoingWindow={4}");
        if (hasHandle())
        {
            format.append(", handle={5}");
            handle = handle();
        }
        if (hasDeliveryCount())
        {
            format.append(", deliveryCount={6}");
            deliveryCount = deliveryCount();
        }
        if (hasLinkCredit())
        {
            format.append(", linkCredit={7}");
            linkCredit = linkCredit();
        }
        if (hasAvailable())
        {
            format.append(", available={8}");
            available = available();
        }
        format.append(", drain={9}");
        format.append(", echo={10}");
        if (hasProperties())
        {
            format.append(", properties={11}");
            properties = properties();
        }
        format.append("]");
        // incomingWindow, nextOutgoingId and outgoingWindow are read unconditionally, matching the
        // fields the builder treats as required, and drain and echo supply their defaults when
        // absent.
        return MessageFormat.format(format.toString(), String.format("0x%016X", bitmask), nextIncomingId,
            incomingWindow(), nextOutgoingId(), outgoingWindow(), handle,
            deliveryCount, linkCredit, available,
            drain(), echo(), properties);
    }

    /**
     * Writes a flow list field by field; setters must be called in increasing field index order
     * after wrap, and each setter fills any skipped optional fields before it with null bytes.
     */
    public static final class Builder extends ListFW.Builder<AmqpFlowFW>
    {
        /**
         * One child builder per field, reused for every encoding; each is wrapped at the offset
         * the list builder supplies when the field is written.
         */
        private final AmqpTransferNumberFW.Builder nextIncomingIdRW = new AmqpTransferNumberFW.Builder();
        private final AmqpUIntFW.Builder incomingWindowRW = new AmqpUIntFW.Builder();
        private final AmqpTransferNumberFW.Builder nextOutgoingIdRW = new AmqpTransferNumberFW.Builder();
        private final AmqpUIntFW.Builder outgoingWindowRW = new AmqpUIntFW.Builder();
        private final AmqpHandleFW.Builder handleRW = new AmqpHandleFW.Builder();
        private final AmqpSequenceNoFW.Builder deliveryCountRW = new AmqpSequenceNoFW.Builder();
        private final AmqpUIntFW.Builder linkCreditRW = new AmqpUIntFW.Builder();
        private final AmqpUIntFW.Builder availableRW = new AmqpUIntFW.Builder();
        private final AmqpBooleanFW.Builder drainRW = new AmqpBooleanFW.Builder();
        private final AmqpBooleanFW.Builder echoRW = new AmqpBooleanFW.Builder();
        private final AmqpFieldsFW.Builder<AmqpValueFW, AmqpValueFW.Builder> propertiesRW =
            new AmqpFieldsFW.Builder<>(
                new AmqpSymbolFW(), new AmqpValueFW(), new AmqpSymbolFW.Builder(), new AmqpValueFW.Builder());

        /**
         * Index of the highest field written so far, or -1 after wrap; it drives the ordering
         * assertions and decides which skipped fields need a null placeholder.
         */
        private int lastFieldSet = -1;

        /**
         * Inner list builder that owns the list header and appends each field through a visitor
         * returning the number of bytes it wrote.
         */
        private final AmqpListFW.Builder amqpListRW = new AmqpListFW.Builder();

        public Builder()
        {
            super(new AmqpFlowFW());
        }

        /**
         * The visitor receives the buffer, offset and limit chosen by the list builder, encodes
         * the value with the child builder and reports its size so the list can advance.
         */
        public AmqpFlowFW.Builder nextIncomingId(long value)
        {
            assert lastFieldSet < INDEX_NEXT_INCOMING_ID : "Field \"nextIncomingId\" cannot be set out of order";
            amqpListRW.field((b, o, m) ->  nextIncomingIdRW.wrap(b, o, m)
                .set(value)
                .build()
                .sizeof());
            lastFieldSet = INDEX_NEXT_INCOMING_ID;
            return this;
        }

        /**
         * If nextIncomingId was skipped, a null byte is written for it first so that
         * incomingWindow lands at list position 1.
         */
        public AmqpFlowFW.Builder incomingWindow(long value)
        {
            assert lastFieldSet < INDEX_INCOMING_WINDOW : "Field \"incomingWindow\" cannot be set out of order";
            // With lastFieldSet at -1, defaultNextIncomingId writes the null placeholder and sets
            // lastFieldSet to 0 before this field is appended.
            if (lastFieldSet < INDEX_NEXT_INCOMING_ID)
            {
                defaultNextIncomingId();
            }
            amqpListRW.field((b, o, m) -> incomingWindowRW.wrap(b, o, m)
                .set(value)
                .build()
                .sizeof());
            lastFieldSet = INDEX_INCOMING_WINDOW;
            return this;
        }

        public AmqpFlowFW.Builder nextOutgoingId(long value)
        {
            assert lastFieldSet < INDEX_NEXT_OUTGOING_ID : "Field \"nextOutgoingId\" cannot be set out of order";
            // Required fields cannot be defaulted, so this field may only follow incomingWindow
            // directly.
            assert lastFieldSet == INDEX_INCOMING_WINDOW : "Prior required field \"incomingWindow\" is not set";
            amqpListRW.field((b, o, m) ->  nextOutgoingIdRW.wrap(b, o, m)
                .set(value)
                .build()
                .sizeof());
            lastFieldSet = INDEX_NEXT_OUTGOING_ID;
            return this;
        }

        public AmqpFlowFW.Builder outgoingWindow(long value)
        {
            assert lastFieldSet < INDEX_OUTGOING_WINDOW : "Field \"outgoingWindow\" cannot be set out of order";
            assert lastFieldSet == INDEX_NEXT_OUTGOING_ID : "Prior required field \"nextOutgoingId\" is not set";
            amqpListRW.field((b, o, m) -> outgoingWindowRW.wrap(b, o, m)
                .set(value)
                .build()
                .sizeof());
            lastFieldSet = INDEX_OUTGOING_WINDOW;
            return this;
        }

        public AmqpFlowFW.Builder handle(long value)
        {
            assert lastFieldSet < INDEX_HANDLE : "Field \"handle\" cannot be set out of order";
            // handle may only directly follow outgoingWindow, so the three required fields must
            // all be set before any optional field from handle onward.
            assert lastFieldSet == INDEX_OUTGOING_WINDOW : "Prior required field \"outgoingWindow\" is not set";
            amqpListRW.field((b, o, m) ->  handleRW.wrap(b, o, m)
                .set(value)
                .build()
                .sizeof());
            lastFieldSet = INDEX_HANDLE;
            return this;
        }

        public AmqpFlowFW.Builder deliveryCount(long value)
        {
            assert lastFieldSet < INDEX_DELIVERY_COUNT : "Field \"deliveryCount\" cannot be set out of order";
            // Skipped optional fields are filled by a chain of default methods. For example,
            // calling linkCredit right after outgoingWindow (lastFieldSet 3) writes null for
            // handle (4) and deliveryCount (5) before writing linkCredit at position 6.
            if (lastFieldSet < INDEX_HANDLE)
            {
                defaultHandle();
            }
            amqpListRW.field((b, o, m) ->  deliveryCountRW.wrap(b, o, m)
                .set(value)
                .build()
                .sizeof());
            lastFieldSet = INDEX_DELIVERY_COUNT;
            return this;
        }

        public AmqpFlowFW.Builder linkCredit(long value)
        {
            assert lastFieldSet < INDEX_LINK_CREDIT : "Field \"linkCredit\" cannot be set out of order";
            if (lastFieldSet < INDEX_DELIVERY_COUNT)
            {
                defaultDeliveryCount();
            }
            amqpListRW.field((b, o, m) ->  linkCreditRW.wrap(b, o, m)
                .set(value)
                .build()
                .sizeof());
            lastFieldSet = INDEX_LINK_CREDIT;
            return this;
        }

        public AmqpFlowFW.Builder available(long value)
        {
            assert lastFieldSet < INDEX_AVAILABLE : "Field \"available\" cannot be set out of order";
            if (lastFieldSet < INDEX_LINK_CREDIT)
            {
                defaultLinkCredit();
            }
            amqpListRW.field((b, o, m) ->  availableRW.wrap(b, o, m)
                .set(value)
                .build()
                .sizeof());
            lastFieldSet = INDEX_AVAILABLE;
            return this;
        }

        public AmqpFlowFW.Builder drain(int value)
        {
            assert lastFieldSet < INDEX_DRAIN : "Field \"drain\" cannot be set out of order";
            // drain is encoded as a boolean through the child builder from the int passed in; an
            // absent drain is written as null, which the reader maps to DEFAULT_VALUE_DRAIN.
            if (lastFieldSet < INDEX_AVAILABLE)
            {
                defaultAvailable();
            }
            amqpListRW.field((b, o, m) ->  drainRW.wrap(b, o, m)
                .set(value)
                .build()
                .sizeof());
            lastFieldSet = INDEX_DRAIN;
            return this;
        }

        public AmqpFlowFW.Builder echo(int value)
        {
            assert lastFieldSet < INDEX_ECHO : "Field \"echo\" cannot be set out of order";
            if (lastFieldSet < INDEX_DRAIN)
            {
                defaultDrain();
            }
            amqpListRW.field((b, o, m) ->  echoRW.wrap(b, o, m)
                .set(value)
                .build()
                .sizeof());
            lastFieldSet = INDEX_ECHO;
            return this;
        }

        public AmqpFlowFW.Builder properties(
            AmqpFieldsFW<AmqpValueFW> value)
        {
            assert lastFieldSet < INDEX_PROPERTIES : "Field \"properties\" cannot be set out of order";
            if (lastFieldSet < INDEX_ECHO)
            {
                defaultEcho();
            }
            // The properties visitor copies the entries of the given fields flyweight, starting at
            // index 0 of its entries buffer and spanning the buffer's full capacity, together with
            // its field count.
            amqpListRW.field((b, o, m) ->
            {
                AmqpFieldsFW.Builder<AmqpValueFW, AmqpValueFW.Builder> properties = propertiesRW.wrap(b, o, m);
                properties.entries(value.entries(), 0, value.entries().capacity(), value.fieldCount());
                return properties
                    .build()
                    .sizeof();
            });
            lastFieldSet = INDEX_PROPERTIES;
            return this;
        }

        /**
         * Writes the null placeholder for nextIncomingId; it is only reached when nothing has been
         * written yet.
         */
        private AmqpFlowFW.Builder defaultNextIncomingId()
        {
            amqpListRW.field(AmqpFlowFW.Builder::missingField);
            lastFieldSet = INDEX_NEXT_INCOMING_ID;
            return this;
        }

        /**
         * The assertion keeps the null placeholder for handle from being written before the
         * required fields are complete.
         */
        private AmqpFlowFW.Builder defaultHandle()
        {
            assert lastFieldSet == INDEX_OUTGOING_WINDOW : "Prior required field \"outgoingWindow\" is not set";
            amqpListRW.field(AmqpFlowFW.Builder::missingField);
            lastFieldSet = INDEX_HANDLE;
            return this;
        }

        /**
         * Each default method first defaults the field before it when that field is still
         * unwritten, so one call fills every gap back to the last written field.
         */
        private AmqpFlowFW.Builder defaultDeliveryCount()
        {
            if (lastFieldSet < INDEX_HANDLE)
            {
                defaultHandle();
            }
            amqpListRW.field(AmqpFlowFW.Builder::missingField);
            lastFieldSet = INDEX_DELIVERY_COUNT;
            return this;
        }

        private AmqpFlowFW.Builder defaultLinkCredit()
        {
            if (lastFieldSet < INDEX_DELIVERY_COUNT)
            {
                defaultDeliveryCount();
            }
            amqpListRW.field(AmqpFlowFW.Builder::missingField);
            lastFieldSet = INDEX_LINK_CREDIT;
            return this;
        }

        private AmqpFlowFW.Builder defaultAvailable()
        {
            if (lastFieldSet < INDEX_LINK_CREDIT)
            {
                defaultLinkCredit();
            }
            amqpListRW.field(AmqpFlowFW.Builder::missingField);
            lastFieldSet = INDEX_AVAILABLE;
            return this;
        }

        private AmqpFlowFW.Builder defaultDrain()
        {
            if (lastFieldSet < INDEX_AVAILABLE)
            {
                defaultAvailable();
            }
            amqpListRW.field(AmqpFlowFW.Builder::missingField);
            lastFieldSet = INDEX_DRAIN;
            return this;
        }

        private AmqpFlowFW.Builder defaultEcho()
        {
            if (lastFieldSet < INDEX_DRAIN)
            {
                defaultDrain();
            }
            amqpListRW.field(AmqpFlowFW.Builder::missingField);
            lastFieldSet = INDEX_ECHO;
            return this;
        }

        /**
         * Visitor that encodes a null field: it writes MISSING_FIELD_BYTE at the offset and
         * reports a size of one byte.
         */
        private static int missingField(MutableDirectBuffer buffer, int offset, int maxLimit)
        {
            buffer.putByte(offset, MISSING_FIELD_BYTE);
            return MISSING_FIELD_BYTE_SIZE;
        }

        /**
         * Raw field writes bypass the typed setters, so lastFieldSet jumps to the last index;
         * afterwards typed setters fail their ordering assertions and build accepts the list
         * without checking which fields were written.
         */
        @Override
        public AmqpFlowFW.Builder field(
            Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.field(visitor);
            lastFieldSet = INDEX_PROPERTIES;
            return this;
        }

        /**
         * Appends nbFields fields through one visitor; lastFieldSet is advanced to the end as with
         * a single raw field.
         */
        @Override
        public AmqpFlowFW.Builder fields(
            int nbFields,
            Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.fields(nbFields, visitor);
            lastFieldSet = INDEX_PROPERTIES;
            return this;
        }

        /**
         * Copies fieldsLength bytes of already encoded fields from the given buffer as nbFields
         * fields; no per-field checks are made here.
         */
        @Override
        public AmqpFlowFW.Builder fields(
            int nbFields,
            DirectBuffer buffer,
            int fieldsOffset,
            int fieldsLength  )
        {
            amqpListRW.fields(nbFields, buffer, fieldsOffset, fieldsLength);
            lastFieldSet = INDEX_PROPERTIES;
            return this;
        }

        /**
         * Starts a new encoding at the offset, so a builder can be reused for many messages after
         * each build.
         */
        @Override
        public AmqpFlowFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            // Resetting lastFieldSet lets the typed setters start again from the first field for
            // the new encoding.
            this.lastFieldSet = -1;
            amqpListRW.wrap(buffer, offset, maxLimit);
            return this;
        }

        /**
         * The assertions only check that lastFieldSet reached outgoingWindow, which the ordering
         * assertions in the setters turn into a check that all three required fields were written.
         */
        @Override
        public AmqpFlowFW build()
        {
            assert lastFieldSet >= INDEX_INCOMING_WINDOW : "Required field \"incomingWindow\" is not set";
            assert lastFieldSet >= INDEX_NEXT_OUTGOING_ID : "Required field \"nextOutgoingId\" is not set";
            assert lastFieldSet >= INDEX_OUTGOING_WINDOW : "Required field \"outgoingWindow\" is not set";
            // The inner list builder writes the header with the final length and count, and its
            // limit becomes this builder's limit before the superclass builds the flyweight over
            // the written bytes.
            limit(amqpListRW.build().limit());
            return super.build();
        }
    }

}
