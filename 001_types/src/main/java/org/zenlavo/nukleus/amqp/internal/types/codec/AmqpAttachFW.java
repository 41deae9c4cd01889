/*
 * Reads and writes one attach record as an ordered list of fourteen positional fields over an
 * Agrona buffer, without copying the bytes. On the read side, wrap or tryWrap points an inner list
 * flyweight at the bytes and walks the list body field by field, using one reusable child
 * flyweight per position. It records in a bitmask which fields were actually decoded, and the has
 * and accessor methods read that bitmask. The nested Builder appends fields to an inner list
 * builder in strict index order. Whenever an optional field is skipped, it writes a one-byte
 * missing marker in its place so that every later field keeps its position.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.text.MessageFormat;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.ArrayFW;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;
import org.zenlavo.nukleus.amqp.internal.types.MapFW;
import org.zenlavo.nukleus.amqp.internal.types.StringFW;

/**
 * Read-side flyweight. Each successful wrap re-points the same child flyweights and rewrites the
 * bitmask, so anything an accessor returned earlier describes the newly wrapped bytes after the
 * next wrap. Name, handle and role are required positions; positions 3 to 13 may be encoded as the
 * missing marker, and the list may also end early.
 */
public final class AmqpAttachFW extends ListFW
{
    /**
     * Each field has a list position and a mask bit equal to 1 shifted left by that position. For
     * example, handle is position 1 with bit 0x2, and properties is position 13 with bit 0x2000. A
     * field's bit is set only when wrap or tryWrap actually decoded that field.
     */
    private static final int INDEX_NAME = 0;
    private static final long MASK_NAME = 0x0000_0000_0000_0001L;

    private static final int INDEX_HANDLE = 1;
    private static final long MASK_HANDLE = 0x0000_0000_0000_0002L;

    private static final int INDEX_ROLE = 2;
    private static final long MASK_ROLE = 0x0000_0000_0000_0004L;

    private static final int INDEX_SND_SETTLE_MODE = 3;
    private static final long MASK_SND_SETTLE_MODE = 0x0000_0000_0000_0008L;
    /**
     * Returned by sndSettleMode() when the field is absent, either as a marker or because the list
     * ended before position 3. hasSndSettleMode() still reports false in that case.
     */
    public static final AmqpSenderSettleMode DEFAULT_VALUE_SND_SETTLE_MODE = AmqpSenderSettleMode.MIXED;

    private static final int INDEX_RCV_SETTLE_MODE = 4;
    private static final long MASK_RCV_SETTLE_MODE = 0x0000_0000_0000_0010L;
    public static final AmqpReceiverSettleMode DEFAULT_VALUE_RCV_SETTLE_MODE = AmqpReceiverSettleMode.FIRST;

    private static final int INDEX_SOURCE = 5;
    private static final long MASK_SOURCE = 0x0000_0000_0000_0020L;

    private static final int INDEX_TARGET = 6;
    private static final long MASK_TARGET = 0x0000_0000_0000_0040L;

    private static final int INDEX_UNSETTLED = 7;
    private static final long MASK_UNSETTLED = 0x0000_0000_0000_0080L;

    private static final int INDEX_INCOMPLETE_UNSETTLED = 8;
    private static final long MASK_INCOMPLETE_UNSETTLED = 0x0000_0000_0000_0100L;
    /**
     * Returned by incompleteUnsettled() when position 8 is absent. Callers that need to tell an
     * explicit value from this default must check hasIncompleteUnsettled().
     */
    public static final int DEFAULT_VALUE_INCOMPLETE_UNSETTLED = 0;

    private static final int INDEX_INITIAL_DELIVERY_COUNT = 9;
    private static final long MASK_INITIAL_DELIVERY_COUNT = 0x0000_0000_0000_0200L;

    private static final int INDEX_MAX_MESSAGE_SIZE = 10;
    private static final long MASK_MAX_MESSAGE_SIZE = 0x0000_0000_0000_0400L;

    private static final int INDEX_OFFERED_CAPABILITIES = 11;
    private static final long MASK_OFFERED_CAPABILITIES = 0x0000_0000_0000_0800L;

    private static final int INDEX_DESIRED_CAPABILITIES = 12;
    private static final long MASK_DESIRED_CAPABILITIES = 0x0000_0000_0000_1000L;

    private static final int INDEX_PROPERTIES = 13;
    private static final long MASK_PROPERTIES = 0x0000_0000_0000_2000L;

    /**
     * A field consisting of exactly this single byte is treated as absent. The reader skips
     * MISSING_FIELD_BYTE_SIZE bytes and leaves the field's bit clear; the builder writes this byte
     * for every optional position it fills in.
     */
    private static final byte MISSING_FIELD_BYTE = 0x40;
    private static final int MISSING_FIELD_BYTE_SIZE = Byte.BYTES;

    /**
     * One child flyweight per position, created once and re-wrapped on every decode. Because
     * nothing is allocated per message, any value taken from these stays tied to the buffer and
     * offset of the latest wrap.
     */
    private AmqpStringFW nameRO = new AmqpStringFW();
    private AmqpHandleFW handleRO = new AmqpHandleFW();
    private AmqpRoleFW roleRO = new AmqpRoleFW();
    private AmqpSenderSettleModeFW sndSettleModeRO = new AmqpSenderSettleModeFW();
    private AmqpReceiverSettleModeFW rcvSettleModeRO = new AmqpReceiverSettleModeFW();
    private AmqpSourceFW sourceRO = new AmqpSourceFW();
    private AmqpTargetFW targetRO = new AmqpTargetFW();
    /**
     * The unsettled and properties children are built with their element flyweights supplied up
     * front, so that they can decode entries in place.
     */
    private AmqpMapFW<AmqpDeliveryTagFW, AmqpSymbolFW> unsettledRO = new AmqpMapFW<>(new AmqpDeliveryTagFW(), new AmqpSymbolFW());
    private AmqpBooleanFW incompleteUnsettledRO = new AmqpBooleanFW();
    private AmqpSequenceNoFW initialDeliveryCountRO = new AmqpSequenceNoFW();
    private AmqpULongFW maxMessageSizeRO = new AmqpULongFW();
    private AmqpArrayFW<AmqpSymbolFW> offeredCapabilitiesRO = new AmqpArrayFW<>(new AmqpSymbolFW());
    private AmqpArrayFW<AmqpSymbolFW> desiredCapabilitiesRO = new AmqpArrayFW<>(new AmqpSymbolFW());
    private AmqpFieldsFW<AmqpValueFW> propertiesRO = new AmqpFieldsFW<>(new AmqpSymbolFW(), new AmqpValueFW());

    /**
     * Decodes the list framing: header, field count and body. The overall limit, length,
     * fieldCount and fields buffer all come from this flyweight, not from the per-field children.
     */
    private AmqpListFW amqpListRO = new AmqpListFW();

    /**
     * Presence flags for the last wrap, using the MASK_ constants. Every wrap and tryWrap resets
     * it to zero before walking the fields.
     */
    private long bitmask;

    /**
     * Precondition: hasName() is true. The same pattern holds for handle, role, source, target,
     * unsettled, initialDeliveryCount, maxMessageSize and both capability arrays. The assertion
     * only runs when Java assertions are enabled.
     */
    public StringFW name()
    {
        assert (bitmask & MASK_NAME) != 0L : "Field \"name\" is not set";
        return nameRO.get();
    }

    public boolean hasName()
    {
        return (bitmask & MASK_NAME) != 0L;
    }

    public long handle()
    {
        assert (bitmask & MASK_HANDLE) != 0L : "Field \"handle\" is not set";
        return handleRO.get();
    }

    public boolean hasHandle()
    {
        return (bitmask & MASK_HANDLE) != 0L;
    }

    public AmqpRole role()
    {
        assert (bitmask & MASK_ROLE) != 0L : "Field \"role\" is not set";
        return roleRO.get();
    }

    public boolean hasRole()
    {
        return (bitmask & MASK_ROLE) != 0L;
    }

    /**
     * Unlike the required accessors, this getter never asserts. It picks between the decoded child
     * value and DEFAULT_VALUE_SND_SETTLE_MODE using the presence bit. rcvSettleMode() works the
     * same way with its own default.
     */
    public AmqpSenderSettleMode sndSettleMode()
    {
        return (bitmask & MASK_SND_SETTLE_MODE) != 0L ? sndSettleModeRO.get() : DEFAULT_VALUE_SND_SETTLE_MODE;
    }

    public boolean hasSndSettleMode()
    {
        return (bitmask & MASK_SND_SETTLE_MODE) != 0L;
    }

    public AmqpReceiverSettleMode rcvSettleMode()
    {
        return (bitmask & MASK_RCV_SETTLE_MODE) != 0L ? rcvSettleModeRO.get() : DEFAULT_VALUE_RCV_SETTLE_MODE;
    }

    public boolean hasRcvSettleMode()
    {
        return (bitmask & MASK_RCV_SETTLE_MODE) != 0L;
    }

    /**
     * Returns the child flyweight itself rather than a value taken from it, so the caller reads
     * the nested source fields directly from the wrapped bytes. target() and properties() behave
     * the same way.
     */
    public AmqpSourceFW source()
    {
        assert (bitmask & MASK_SOURCE) != 0L : "Field \"source\" is not set";
        return sourceRO;
    }

    public boolean hasSource()
    {
        return (bitmask & MASK_SOURCE) != 0L;
    }

    public AmqpTargetFW target()
    {
        assert (bitmask & MASK_TARGET) != 0L : "Field \"target\" is not set";
        return targetRO;
    }

    public boolean hasTarget()
    {
        return (bitmask & MASK_TARGET) != 0L;
    }

    public MapFW<AmqpDeliveryTagFW, AmqpSymbolFW> unsettled()
    {
        assert (bitmask & MASK_UNSETTLED) != 0L : "Field \"unsettled\" is not set";
        return unsettledRO.get();
    }

    public boolean hasUnsettled()
    {
        return (bitmask & MASK_UNSETTLED) != 0L;
    }

    /**
     * The boolean field is exposed as an int. When position 8 was absent or held the marker, the
     * result is DEFAULT_VALUE_INCOMPLETE_UNSETTLED, which is 0.
     */
    public int incompleteUnsettled()
    {
        return (bitmask & MASK_INCOMPLETE_UNSETTLED) != 0L ? incompleteUnsettledRO.get() : DEFAULT_VALUE_INCOMPLETE_UNSETTLED;
    }

    public boolean hasIncompleteUnsettled()
    {
        return (bitmask & MASK_INCOMPLETE_UNSETTLED) != 0L;
    }

    public long initialDeliveryCount()
    {
        assert (bitmask & MASK_INITIAL_DELIVERY_COUNT) != 0L : "Field \"initialDeliveryCount\" is not set";
        return initialDeliveryCountRO.get();
    }

    public boolean hasInitialDeliveryCount()
    {
        return (bitmask & MASK_INITIAL_DELIVERY_COUNT) != 0L;
    }

    public long maxMessageSize()
    {
        assert (bitmask & MASK_MAX_MESSAGE_SIZE) != 0L : "Field \"maxMessageSize\" is not set";
        return maxMessageSizeRO.get();
    }

    public boolean hasMaxMessageSize()
    {
        return (bitmask & MASK_MAX_MESSAGE_SIZE) != 0L;
    }

    public ArrayFW<AmqpSymbolFW> offeredCapabilities()
    {
        assert (bitmask & MASK_OFFERED_CAPABILITIES) != 0L : "Field \"offeredCapabilities\" is not set";
        return offeredCapabilitiesRO.get();
    }

    public boolean hasOfferedCapabilities()
    {
        return (bitmask & MASK_OFFERED_CAPABILITIES) != 0L;
    }

    public ArrayFW<AmqpSymbolFW> desiredCapabilities()
    {
        assert (bitmask & MASK_DESIRED_CAPABILITIES) != 0L : "Field \"desiredCapabilities\" is not set";
        return desiredCapabilitiesRO.get();
    }

    public boolean hasDesiredCapabilities()
    {
        return (bitmask & MASK_DESIRED_CAPABILITIES) != 0L;
    }

    public AmqpFieldsFW<AmqpValueFW> properties()
    {
        assert (bitmask & MASK_PROPERTIES) != 0L : "Field \"properties\" is not set";
        return propertiesRO;
    }

    public boolean hasProperties()
    {
        return (bitmask & MASK_PROPERTIES) != 0L;
    }

    /**
     * length, fieldCount and fields all delegate to the inner list's decoded value. They therefore
     * describe the list exactly as encoded, including marker bytes and any positions beyond 13.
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
     * Decodes without a fallible return: bounds problems go through checkLimit and the children's
     * own wrap methods instead of yielding null. tryWrap is the variant that returns null.
     */
    @Override
    public AmqpAttachFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The base wrap records buffer, offset and maxLimit first. The inner list is then wrapped
        // over the same bytes, and this object's limit() is taken from the list.
        super.wrap(buffer, offset, maxLimit);

        amqpListRO.wrap(buffer, offset, maxLimit);
        int limit = limit();
        checkLimit(limit, maxLimit);

        // fieldCount comes from the list header. A list encoded with only three fields decodes
        // just name, handle and role, and every optional accessor then reports absence or its
        // default.
        int fieldCount = fieldCount();
        // Clearing the bitmask stops presence flags from a previous wrap from surviving into this
        // one, because the child flyweights are reused.
        bitmask = 0L;

        // fieldLimit is an offset inside the list's fields buffer, starting at 0. After each field
        // it becomes that child's limit, so each field starts where the previous one ended.
        DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;
        for (int field = 0; field < fieldCount; field++)
        {
            // Checked before reading each field, so that the marker test below has at least one
            // byte to inspect.
            checkLimit(fieldLimit + 1, limit);
            switch (field)
            {
            // Positions 0 to 2 are decoded directly with no marker test; the reader expects them
            // to hold real values.
            case INDEX_NAME:
                nameRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                fieldLimit = nameRO.limit();
                bitmask |= MASK_NAME;
                break;

            case INDEX_HANDLE:
                handleRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                fieldLimit = handleRO.limit();
                bitmask |= MASK_HANDLE;
                break;

            case INDEX_ROLE:
                roleRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                fieldLimit = roleRO.limit();
                bitmask |= MASK_ROLE;
                break;

            // Optional positions peek at the first byte. A marker consumes exactly one byte and
            // leaves the bit clear; anything else is decoded by the child, whose limit moves
            // fieldLimit forward. Example: name, handle, role, a marker, then rcvSettleMode gives
            // bitmask 0x17 (bits 0, 1, 2 and 4).
            case INDEX_SND_SETTLE_MODE:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    sndSettleModeRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = sndSettleModeRO.limit();
                    bitmask |= MASK_SND_SETTLE_MODE;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }

                break;

            case INDEX_RCV_SETTLE_MODE:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    rcvSettleModeRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = rcvSettleModeRO.limit();
                    bitmask |= MASK_RCV_SETTLE_MODE;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }

                break;

            case INDEX_SOURCE:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    sourceRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = sourceRO.limit();
                    bitmask |= MASK_SOURCE;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }

                break;

            case INDEX_TARGET:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    targetRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = targetRO.limit();
                    bitmask |= MASK_TARGET;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }

                break;

            case INDEX_UNSETTLED:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    unsettledRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = unsettledRO.limit();
                    bitmask |= MASK_UNSETTLED;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }

                break;

            case INDEX_INCOMPLETE_UNSETTLED:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    incompleteUnsettledRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = incompleteUnsettledRO.limit();
                    bitmask |= MASK_INCOMPLETE_UNSETTLED;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }

                break;

            case INDEX_INITIAL_DELIVERY_COUNT:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    initialDeliveryCountRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = initialDeliveryCountRO.limit();
                    bitmask |= MASK_INITIAL_DELIVERY_COUNT;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }

                break;

            case INDEX_MAX_MESSAGE_SIZE:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    maxMessageSizeRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = maxMessageSizeRO.limit();
                    bitmask |= MASK_MAX_MESSAGE_SIZE;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }

                break;

            case INDEX_OFFERED_CAPABILITIES:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    offeredCapabilitiesRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = offeredCapabilitiesRO.limit();
                    bitmask |= MASK_OFFERED_CAPABILITIES;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }

                break;

            case INDEX_DESIRED_CAPABILITIES:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    desiredCapabilitiesRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = desiredCapabilitiesRO.limit();
                    bitmask |= MASK_DESIRED_CAPABILITIES;
                }
                else
                {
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
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }

                break;

            // Positions past 13, when fieldCount is larger, match no case and are not decoded into
            // any child.
            default:
                break;
            }
        }
        // After the walk, the end of the last decoded field is checked once more against the list
        // limit.
        checkLimit(fieldLimit, limit);

        return this;
    }

    /**
     * Same walk as wrap, but every failed bounds or child check returns null instead of failing.
     * When null is returned, the bitmask and children may already reflect part of this attempt, so
     * the flyweight must not be read until a later wrap succeeds.
     */
    @Override
    public AmqpAttachFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Both the base flyweight and the inner list must accept the region before any field is
        // read; either refusing ends the attempt.
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        if (amqpListRO.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }
        // This is the same comparison wrap makes through checkLimit, turned into a null result.
        int limit = limit();
        if (limit > maxLimit)
        {
            return null;
        }

        int fieldCount = fieldCount();
        // Reset for the same reason as in wrap: a reused instance must not report fields from
        // earlier bytes.
        bitmask = 0L;

        DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;
        for (int field = 0; field < fieldCount; field++)
        {
            // Guards the one-byte read that follows, whether that read is a marker peek or the
            // start of a required field.
            if (fieldLimit + 1 > limit)
            {
                return null;
            }
            switch (field)
            {
            case INDEX_NAME:
                // A child's null result means that field could not be decoded within maxLimit, and
                // that fails the whole record.
                if (nameRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                {
                    return null;
                }
                fieldLimit = nameRO.limit();
                bitmask |= MASK_NAME;
                break;

            case INDEX_HANDLE:
                if (handleRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                {
                    return null;
                }
                fieldLimit = handleRO.limit();
                bitmask |= MASK_HANDLE;
                break;

            case INDEX_ROLE:
                if (roleRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                {
                    return null;
                }
                fieldLimit = roleRO.limit();
                bitmask |= MASK_ROLE;
                break;

            case INDEX_SND_SETTLE_MODE:
                // A marker is accepted without calling the child, so an absent optional field can
                // never make tryWrap fail.
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (sndSettleModeRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = sndSettleModeRO.limit();
                    bitmask |= MASK_SND_SETTLE_MODE;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }

                break;

            case INDEX_RCV_SETTLE_MODE:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (rcvSettleModeRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = rcvSettleModeRO.limit();
                    bitmask |= MASK_RCV_SETTLE_MODE;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }

                break;

            case INDEX_SOURCE:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (sourceRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = sourceRO.limit();
                    bitmask |= MASK_SOURCE;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }

                break;

            case INDEX_TARGET:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (targetRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = targetRO.limit();
                    bitmask |= MASK_TARGET;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }

                break;

            case INDEX_UNSETTLED:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (unsettledRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = unsettledRO.limit();
                    bitmask |= MASK_UNSETTLED;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }

                break;

            case INDEX_INCOMPLETE_UNSETTLED:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (incompleteUnsettledRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = incompleteUnsettledRO.limit();
                    bitmask |= MASK_INCOMPLETE_UNSETTLED;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }

                break;

            case INDEX_INITIAL_DELIVERY_COUNT:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (initialDeliveryCountRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = initialDeliveryCountRO.limit();
                    bitmask |= MASK_INITIAL_DELIVERY_COUNT;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }

                break;

            case INDEX_MAX_MESSAGE_SIZE:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (maxMessageSizeRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = maxMessageSizeRO.limit();
                    bitmask |= MASK_MAX_MESSAGE_SIZE;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }

                break;

            case INDEX_OFFERED_CAPABILITIES:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (offeredCapabilitiesRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = offeredCapabilitiesRO.limit();
                    bitmask |= MASK_OFFERED_CAPABILITIES;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }

                break;

            case INDEX_DESIRED_CAPABILITIES:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (desiredCapabilitiesRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = desiredCapabilitiesRO.limit();
                    bitmask |= MASK_DESIRED_CAPABILITIES;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }

                break;

            case INDEX_PROPERTIES:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (propertiesRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = propertiesRO.limit();
                    bitmask |= MASK_PROPERTIES;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }

                break;

            default:
                break;
            }
        }
        // The final check matches wrap's closing checkLimit.
        if (fieldLimit > limit)
        {
            return null;
        }

        return this;
    }

    /**
     * Delegates to the inner list, so the record ends where the list framing says it ends, not
     * where the last decoded field ended.
     */
    @Override
    public int limit()
    {
        return amqpListRO.limit();
    }

    /**
     * Renders only the optional fields that are present, plus the always-available values: name,
     * handle, role, both settle modes and incompleteUnsettled, the last three using defaults when
     * absent. The name, handle and role getters are called unconditionally, so the required-field
     * assertions apply here too.
     */
    @Override
    public String toString()
    {
        // Absent optional fields are still passed as null arguments. Their placeholders are simply
        // left out of the pattern, so the numbered indices 6 to 14 keep matching fixed argument
        // slots.
        Object source = null;
        Object target = null;
        Object unsettled = null;
        Object initialDeliveryCount = null;
        Object maxMessageSize = null;
        Object offeredCapabilities = null;
        Object desiredCapabilities = null;
        Object properties = null;

        // The pattern is built up one piece at a time because which placeholders appear depends on
        // the bitmask. MessageFormat then fills each placeholder by its index.
        StringBuilder format = new StringBuilder();
        format.append("AMQP_ATTACH [bitmask={0}");
        format.append(", name={1}");
        format.append(", handle={2}");
        format.append(", role={3}");
        format.append(", sndSettleMode={4}");
        format.append(", rcvSettleMode={5}");

        // Each has check both adds the placeholder and captures the value, so an accessor whose
        // assertion would fail is never called for an absent field.
        if (hasSource())
        {
            format.append(", source={6}");
            source = source();
        }
        if (hasTarget())
        {
            format.append(", target={7}");
            target = target();
        }
        if (hasUnsettled())
        {
            format.append(", unsettled={8}");
            unsettled = unsettled();
        }

        // Always printed because incompleteUnsettled() falls back to its default rather than
        // asserting.
        format.append(", incompleteUnsettled={9}");

        if (hasInitialDeliveryCount())
        {
            format.append(", initialDeliveryCount={10}");
            initialDeliveryCount = initialDeliveryCount();
        }
        if (hasMaxMessageSize())
        {
            format.append(", maxMessageSize={11}");
            maxMessageSize = maxMessageSize();
        }
        if (hasOfferedCapabilities())
        {
            format.append(", offeredCapabilities={12}");
            offeredCapabilities = offeredCapabilities();
        }
        if (hasDesiredCapabilities())
        {
            format.append(", desiredCapabilities={13}");
            desiredCapabilities = desiredCapabilities();
        }
        if (hasProperties())
        {
            format.append(", properties={14}");
            properties = properties();
        }

        format.append("]");

        // The bitmask is printed as upper-case hex in a 16-character field. For example, the
        // required fields plus properties give the hex digits 2007.
        return MessageFormat.format(format.toString(),
                String.format("0x%016X", bitmask),
                name(),
                handle(),
                role(),
                sndSettleMode(),
                rcvSettleMode(),
                source,
                target,
                unsettled,
                incompleteUnsettled(),
                initialDeliveryCount,
                maxMessageSize,
                offeredCapabilities,
                desiredCapabilities,
                properties
                );
    }

    /**
     * Writes an attach record by appending list fields in position order. lastFieldSet holds the
     * highest position written so far, and the Java assertions use it to reject out-of-order or
     * duplicate setters. Optional setters insert missing markers for any skipped positions before
     * their own field, so the encoded list always has every position up to the last one set.
     */
    public static final class Builder extends ListFW.Builder<AmqpAttachFW>
    {
        /**
         * One child builder per position, reused on every wrap of this builder. Each is pointed at
         * the offset the list builder hands to the field visitor.
         */
        private final AmqpStringFW.Builder nameRW = new AmqpStringFW.Builder();
        private final AmqpHandleFW.Builder handleRW = new AmqpHandleFW.Builder();
        private final AmqpRoleFW.Builder roleRW = new AmqpRoleFW.Builder();
        private final AmqpSenderSettleModeFW.Builder sndSettleModeRW = new AmqpSenderSettleModeFW.Builder();
        private final AmqpReceiverSettleModeFW.Builder rcvSettleModeRW = new AmqpReceiverSettleModeFW.Builder();
        private final AmqpSourceFW.Builder sourceRW = new AmqpSourceFW.Builder();
        private final AmqpTargetFW.Builder targetRW = new AmqpTargetFW.Builder();
        private final AmqpMapFW.Builder<AmqpDeliveryTagFW, AmqpSymbolFW,
            AmqpDeliveryTagFW.Builder, AmqpSymbolFW.Builder> unsettledRW =
                new AmqpMapFW.Builder<>(new AmqpDeliveryTagFW(), new AmqpSymbolFW(), new AmqpDeliveryTagFW.Builder(),
                    new AmqpSymbolFW.Builder());
        private final AmqpBooleanFW.Builder incompleteUnsettledRW = new AmqpBooleanFW.Builder();
        private final AmqpSequenceNoFW.Builder initialDeliveryCountRW = new AmqpSequenceNoFW.Builder();
        private final AmqpULongFW.Builder maxMessageSizeRW = new AmqpULongFW.Builder();
        private final AmqpArrayFW.Builder<AmqpSymbolFW.Builder, AmqpSymbolFW> offeredCapabilitiesRW = new AmqpArrayFW.Builder<>(
                new AmqpSymbolFW.Builder(), new AmqpSymbolFW());
        private final AmqpArrayFW.Builder<AmqpSymbolFW.Builder, AmqpSymbolFW> desiredCapabilitiesRW = new AmqpArrayFW.Builder<>(
                new AmqpSymbolFW.Builder(), new AmqpSymbolFW());
        private final AmqpFieldsFW.Builder<AmqpValueFW, AmqpValueFW.Builder> propertiesRW = new AmqpFieldsFW.Builder<>(
                new AmqpSymbolFW(), new AmqpValueFW(), new AmqpSymbolFW.Builder(), new AmqpValueFW.Builder());

        /**
         * Starts at -1, meaning nothing is written. Each setter asserts it is below its own index,
         * so a setter can be called at most once and only after every lower position.
         */
        private int lastFieldSet = -1;

        /**
         * Owns the list framing and the running field count. Every field, whether real or marker,
         * goes through this builder's field(visitor) method.
         */
        private final AmqpListFW.Builder amqpListRW = new AmqpListFW.Builder();

        /**
         * The AmqpAttachFW passed to the base builder is the instance build() returns.
         */
        public Builder()
        {
            super(new AmqpAttachFW());
        }

        /**
         * The first position; its assertion allows it only on a freshly wrapped builder.
         */
        public AmqpAttachFW.Builder name(
                StringFW value)
        {
            assert lastFieldSet < INDEX_NAME : "Field \"name\" cannot be set out of order";
            // The visitor writes the child at offset o within limit m and returns the bytes
            // written, which the list builder uses for placement. The other setters follow the
            // same visitor contract.
            amqpListRW.field((b, o, m) -> nameRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_NAME;

            return this;
        }

        /**
         * Required fields cannot be defaulted, so this asserts that name was the immediately
         * preceding field rather than filling a gap.
         */
        public AmqpAttachFW.Builder handle(
                long value)
        {
            assert lastFieldSet < INDEX_HANDLE : "Field \"handle\" cannot be set out of order";
            assert lastFieldSet == INDEX_NAME : "Prior required field \"name\" is not set";
            amqpListRW.field((b, o, m) -> handleRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_HANDLE;

            return this;
        }

        /**
         * Required role, given as an already encoded flyweight. The overload that follows takes
         * the enum value; both append the same position and share the ordering assertions.
         */
        public AmqpAttachFW.Builder role(
                AmqpRoleFW value)
        {
            assert lastFieldSet < INDEX_ROLE : "Field \"role\" cannot be set out of order";
            assert lastFieldSet == INDEX_HANDLE : "Prior required field \"handle\" is not set";
            amqpListRW.field((b, o, m) -> roleRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_ROLE;

            return this;
        }

        public AmqpAttachFW.Builder role(
                AmqpRole value)
        {
            assert lastFieldSet < INDEX_ROLE : "Field \"role\" cannot be set out of order";
            assert lastFieldSet == INDEX_HANDLE : "Prior required field \"handle\" is not set";
            amqpListRW.field((b, o, m) -> roleRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_ROLE;

            return this;
        }

        /**
         * sndSettleMode also demands that role was last, since the required positions before it
         * cannot be filled with markers.
         */
        public AmqpAttachFW.Builder sndSettleMode(
                AmqpSenderSettleModeFW value)
        {
            assert lastFieldSet < INDEX_SND_SETTLE_MODE : "Field \"sndSettleMode\" cannot be set out of order";
            assert lastFieldSet == INDEX_ROLE : "Prior required field \"role\" is not set";
            amqpListRW.field((b, o, m) -> sndSettleModeRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_SND_SETTLE_MODE;

            return this;
        }

        public AmqpAttachFW.Builder sndSettleMode(
                AmqpSenderSettleMode value)
        {
            assert lastFieldSet < INDEX_SND_SETTLE_MODE : "Field \"sndSettleMode\" cannot be set out of order";
            assert lastFieldSet == INDEX_ROLE : "Prior required field \"role\" is not set";
            amqpListRW.field((b, o, m) -> sndSettleModeRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_SND_SETTLE_MODE;

            return this;
        }

        public AmqpAttachFW.Builder rcvSettleMode(
                AmqpReceiverSettleModeFW value)
        {
            assert lastFieldSet < INDEX_RCV_SETTLE_MODE : "Field \"rcvSettleMode\" cannot be set out of order";
            // If sndSettleMode was skipped, a marker is written for it first; defaultSndSettleMode
            // in turn asserts that role was the last field written.
            if (lastFieldSet < INDEX_SND_SETTLE_MODE)
            {
                defaultSndSettleMode();
            }
            amqpListRW.field((b, o, m) -> rcvSettleModeRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_RCV_SETTLE_MODE;

            return this;
        }

        public AmqpAttachFW.Builder rcvSettleMode(
                AmqpReceiverSettleMode value)
        {
            assert lastFieldSet < INDEX_RCV_SETTLE_MODE : "Field \"rcvSettleMode\" cannot be set out of order";
            if (lastFieldSet < INDEX_SND_SETTLE_MODE)
            {
                defaultSndSettleMode();
            }
            amqpListRW.field((b, o, m) -> rcvSettleModeRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_RCV_SETTLE_MODE;

            return this;
        }

        /**
         * The caller fills the nested source through the mutator on a builder already wrapped at
         * this field's offset. The visitor returns the built size so the list can advance past it.
         */
        public AmqpAttachFW.Builder source(
                Consumer<AmqpSourceFW.Builder> mutator)
        {
            assert lastFieldSet < INDEX_SOURCE : "Field \"source\" cannot be set out of order";
            // Fills every skipped position below source with markers. Example: after role, calling
            // source writes markers at 3 and 4, then source at 5, leaving lastFieldSet at 5.
            if (lastFieldSet < INDEX_RCV_SETTLE_MODE)
            {
                defaultRcvSettleMode();
            }
            amqpListRW.field((b, o, m) ->
                {
                    AmqpSourceFW.Builder source = sourceRW.wrap(b, o, m);
                    mutator.accept(source);
                    return source.build().sizeof();
                });
            lastFieldSet = INDEX_SOURCE;

            return this;
        }

        /**
         * Same pattern as source. The gap chain runs through defaultSource, which recursively
         * fills positions 3 to 5 when needed.
         */
        public AmqpAttachFW.Builder target(
                Consumer<AmqpTargetFW.Builder> mutator)
        {
            assert lastFieldSet < INDEX_TARGET : "Field \"target\" cannot be set out of order";
            if (lastFieldSet < INDEX_SOURCE)
            {
                defaultSource();
            }
            amqpListRW.field((b, o, m) ->
                {
                    AmqpTargetFW.Builder target = targetRW.wrap(b, o, m);
                    mutator.accept(target);
                    return target.build().sizeof();
                });
            lastFieldSet = INDEX_TARGET;

            return this;
        }

        /**
         * Rebuilds the map entry by entry from the given MapFW, copying each key and value through
         * the child builders, rather than copying the map's bytes as one block.
         */
        public AmqpAttachFW.Builder unsettled(
                MapFW<AmqpDeliveryTagFW, AmqpSymbolFW> value)
        {
            assert lastFieldSet < INDEX_UNSETTLED : "Field \"unsettled\" cannot be set out of order";
            if (lastFieldSet < INDEX_TARGET)
            {
                defaultTarget();
            }
            amqpListRW.field((b, o, m) ->
                {
                    AmqpMapFW.Builder<AmqpDeliveryTagFW, AmqpSymbolFW,
                        AmqpDeliveryTagFW.Builder, AmqpSymbolFW.Builder> unsettled = unsettledRW.wrap(b, o, m);
                    // Each entry callback sets the key and value builders from the source entry's
                    // get() values, in the order forEach visits them.
                    value.forEach((kv, vv) -> unsettled.entry(k -> k.set(kv.get()), v -> v.set(vv.get())));
                    return unsettled.build().sizeof();
                });
            lastFieldSet = INDEX_UNSETTLED;

            return this;
        }

        /**
         * The int is written through the boolean child builder. As with the other optional
         * setters, missing positions up to 7 are filled first.
         */
        public AmqpAttachFW.Builder incompleteUnsettled(
                int value)
        {
            assert lastFieldSet < INDEX_INCOMPLETE_UNSETTLED : "Field \"incompleteUnsettled\" cannot be set out of order";
            if (lastFieldSet < INDEX_UNSETTLED)
            {
                defaultUnsettled();
            }
            amqpListRW.field((b, o, m) -> incompleteUnsettledRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_INCOMPLETE_UNSETTLED;

            return this;
        }

        public AmqpAttachFW.Builder initialDeliveryCount(
                long value)
        {
            assert lastFieldSet < INDEX_INITIAL_DELIVERY_COUNT : "Field \"initialDeliveryCount\" cannot be set out of order";
            if (lastFieldSet < INDEX_INCOMPLETE_UNSETTLED)
            {
                defaultIncompleteUnsettled();
            }
            amqpListRW.field((b, o, m) -> initialDeliveryCountRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_INITIAL_DELIVERY_COUNT;

            return this;
        }

        public AmqpAttachFW.Builder maxMessageSize(
                long value)
        {
            assert lastFieldSet < INDEX_MAX_MESSAGE_SIZE : "Field \"maxMessageSize\" cannot be set out of order";
            if (lastFieldSet < INDEX_INITIAL_DELIVERY_COUNT)
            {
                defaultInitialDeliveryCount();
            }
            amqpListRW.field((b, o, m) -> maxMessageSizeRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_MAX_MESSAGE_SIZE;

            return this;
        }

        /**
         * Copies the array's encoded item bytes and metadata from the given ArrayFW: the whole
         * items buffer from 0 to its capacity, plus fieldCount and maxLength. The items are not
         * re-encoded one by one. desiredCapabilities works the same way.
         */
        public AmqpAttachFW.Builder offeredCapabilities(
                ArrayFW<AmqpSymbolFW> value)
        {
            assert lastFieldSet < INDEX_OFFERED_CAPABILITIES : "Field \"offeredCapabilities\" cannot be set out of order";
            if (lastFieldSet < INDEX_MAX_MESSAGE_SIZE)
            {
                defaultMaxMessageSize();
            }
            amqpListRW.field((b, o, m) -> offeredCapabilitiesRW.wrap(b, o, m)
                    .items(value.items(), 0, value.items().capacity(), value.fieldCount(), value.maxLength()).build().sizeof());
            lastFieldSet = INDEX_OFFERED_CAPABILITIES;

            return this;
        }

        public AmqpAttachFW.Builder desiredCapabilities(
                ArrayFW<AmqpSymbolFW> value)
        {
            assert lastFieldSet < INDEX_DESIRED_CAPABILITIES : "Field \"desiredCapabilities\" cannot be set out of order";
            if (lastFieldSet < INDEX_OFFERED_CAPABILITIES)
            {
                defaultOfferedCapabilities();
            }
            amqpListRW.field((b, o, m) -> desiredCapabilitiesRW.wrap(b, o, m)
                    .items(value.items(), 0, value.items().capacity(), value.fieldCount(), value.maxLength()).build().sizeof());
            lastFieldSet = INDEX_DESIRED_CAPABILITIES;

            return this;
        }

        /**
         * The last position. Once it is written, lastFieldSet is 13 and every typed setter's
         * ordering assertion rejects further calls.
         */
        public AmqpAttachFW.Builder properties(
                AmqpFieldsFW<AmqpValueFW> value)
        {
            assert lastFieldSet < INDEX_PROPERTIES : "Field \"properties\" cannot be set out of order";
            if (lastFieldSet < INDEX_DESIRED_CAPABILITIES)
            {
                defaultDesiredCapabilities();
            }
            amqpListRW.field((b, o, m) ->
                {
                    AmqpFieldsFW.Builder<AmqpValueFW, AmqpValueFW.Builder> properties = propertiesRW.wrap(b, o, m);
                    // Copies the encoded entries region of the given fields value whole, from 0 to
                    // its capacity, with its fieldCount.
                    properties.entries(value.entries(), 0, value.entries().capacity(), value.fieldCount());
                    return properties.build().sizeof();
                });
            lastFieldSet = INDEX_PROPERTIES;

            return this;
        }

        /**
         * Helpers for gaps. Each one first fills all lower gaps by calling the helper for the
         * previous position, then writes one marker and advances lastFieldSet. One call therefore
         * pads every skipped position in ascending order.
         */
        private AmqpAttachFW.Builder defaultSndSettleMode()
        {
            // The bottom of the recursion. Markers are never written for required positions, so
            // reaching here without role would leave a list that the reader cannot decode
            // positionally.
            assert lastFieldSet == INDEX_ROLE : "Prior required field \"role\" is not set";
            amqpListRW.field(AmqpAttachFW.Builder::missingField);
            lastFieldSet = INDEX_SND_SETTLE_MODE;

            return this;
        }

        /**
         * The guard avoids writing a second field at position 3 when sndSettleMode was already set
         * explicitly.
         */
        private AmqpAttachFW.Builder defaultRcvSettleMode()
        {
            if (lastFieldSet < INDEX_SND_SETTLE_MODE)
            {
                defaultSndSettleMode();
            }
            amqpListRW.field(AmqpAttachFW.Builder::missingField);
            lastFieldSet = INDEX_RCV_SETTLE_MODE;

            return this;
        }

        private AmqpAttachFW.Builder defaultSource()
        {
            if (lastFieldSet < INDEX_RCV_SETTLE_MODE)
            {
                defaultRcvSettleMode();
            }
            amqpListRW.field(AmqpAttachFW.Builder::missingField);
            lastFieldSet = INDEX_SOURCE;

            return this;
        }

        private AmqpAttachFW.Builder defaultTarget()
        {
            if (lastFieldSet < INDEX_SOURCE)
            {
                defaultSource();
            }
            amqpListRW.field(AmqpAttachFW.Builder::missingField);
            lastFieldSet = INDEX_TARGET;

            return this;
        }

        private AmqpAttachFW.Builder defaultUnsettled()
        {
            if (lastFieldSet < INDEX_TARGET)
            {
                defaultTarget();
            }
            amqpListRW.field(AmqpAttachFW.Builder::missingField);
            lastFieldSet = INDEX_UNSETTLED;

            return this;
        }

        private AmqpAttachFW.Builder defaultIncompleteUnsettled()
        {
            if (lastFieldSet < INDEX_UNSETTLED)
            {
                defaultUnsettled();
            }
            amqpListRW.field(AmqpAttachFW.Builder::missingField);
            lastFieldSet = INDEX_INCOMPLETE_UNSETTLED;

            return this;
        }

        private AmqpAttachFW.Builder defaultInitialDeliveryCount()
        {
            if (lastFieldSet < INDEX_INCOMPLETE_UNSETTLED)
            {
                defaultIncompleteUnsettled();
            }
            amqpListRW.field(AmqpAttachFW.Builder::missingField);
            lastFieldSet = INDEX_INITIAL_DELIVERY_COUNT;

            return this;
        }

        private AmqpAttachFW.Builder defaultMaxMessageSize()
        {
            if (lastFieldSet < INDEX_INITIAL_DELIVERY_COUNT)
            {
                defaultInitialDeliveryCount();
            }
            amqpListRW.field(AmqpAttachFW.Builder::missingField);
            lastFieldSet = INDEX_MAX_MESSAGE_SIZE;

            return this;
        }

        private AmqpAttachFW.Builder defaultOfferedCapabilities()
        {
            if (lastFieldSet < INDEX_MAX_MESSAGE_SIZE)
            {
                defaultMaxMessageSize();
            }
            amqpListRW.field(AmqpAttachFW.Builder::missingField);
            lastFieldSet = INDEX_OFFERED_CAPABILITIES;

            return this;
        }

        private AmqpAttachFW.Builder defaultDesiredCapabilities()
        {
            if (lastFieldSet < INDEX_OFFERED_CAPABILITIES)
            {
                defaultOfferedCapabilities();
            }
            amqpListRW.field(AmqpAttachFW.Builder::missingField);
            lastFieldSet = INDEX_DESIRED_CAPABILITIES;

            return this;
        }

        /**
         * Field visitor for an absent optional position: writes the single marker byte at the
         * offset and reports one byte used. maxLimit is not consulted here.
         */
        private static int missingField(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            buffer.putByte(offset, MISSING_FIELD_BYTE);
            return MISSING_FIELD_BYTE_SIZE;
        }

        /**
         * Raw field append that bypasses the typed setters. Setting lastFieldSet to the last
         * position makes every typed setter's ordering assertion fail afterwards.
         */
        @Override
        public AmqpAttachFW.Builder field(
            Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.field(visitor);
            lastFieldSet = INDEX_PROPERTIES;
            return this;
        }

        /**
         * Bulk variant that passes an explicit count and visitor to the list builder, with the
         * same effect on lastFieldSet as field(visitor).
         */
        @Override
        public AmqpAttachFW.Builder fields(
            int fieldCount,
            Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.fields(fieldCount, visitor);
            lastFieldSet = INDEX_PROPERTIES;

            return this;
        }

        /**
         * Bulk copy of already encoded field bytes with a stated count; it too closes the builder
         * to typed setters.
         */
        @Override
        public AmqpAttachFW.Builder fields(
            int fieldCount,
            DirectBuffer buffer,
            int index,
            int length)
        {
            amqpListRW.fields(fieldCount, buffer, index, length);
            lastFieldSet = INDEX_PROPERTIES;

            return this;
        }

        /**
         * Re-arms a reused builder: the base state is reset, lastFieldSet goes back to -1 so name
         * is accepted again, and the inner list builder is re-pointed at the same region.
         */
        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;

            amqpListRW.wrap(buffer, offset, maxLimit);
            return this;
        }

        /**
         * The required-field assertions only check that lastFieldSet reached position 2. Because
         * the ordered setters cannot skip required positions, reaching 2 implies all three were
         * written.
         */
        @Override
        public AmqpAttachFW build()
        {
            assert lastFieldSet >= INDEX_NAME : "Required field \"name\" is not set";
            assert lastFieldSet >= INDEX_HANDLE : "Required field \"handle\" is not set";
            assert lastFieldSet >= INDEX_ROLE : "Required field \"role\" is not set";
            // The list must be finished first so its limit, covering header and all fields,
            // becomes this builder's limit before the base build produces the flyweight.
            limit(amqpListRW.build().limit());
            return super.build();
        }
    }

}
