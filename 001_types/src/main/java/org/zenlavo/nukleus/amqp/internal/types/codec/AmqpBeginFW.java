/*
 * Decodes and encodes a begin record, printed by toString as AMQP_BEGIN, which is stored as an
 * inner list of up to eight positional fields in Agrona buffers. To read, wrap or tryWrap walks
 * the list's encoded fields in order. It wraps one reused sub-flyweight per present field and
 * records each field's presence in a bitmask, which the has and get accessors then consult. To
 * write, the nested Builder appends fields to an inner list builder in strictly increasing
 * position and fills any skipped optional position with a one-byte marker. Building requires the
 * fields from nextOutgoingId through outgoingWindow.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.text.MessageFormat;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.ArrayFW;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;

/**
 * The instance is re-pointed, not reallocated. Each wrap or tryWrap overwrites bitmask and rewraps
 * the sub-flyweights, so values read through it only hold until the next wrap of this instance or
 * a change to the buffer.
 */
public final class AmqpBeginFW extends ListFW
{
    /**
     * Each INDEX_ constant is a field's position in the encoded list, and each MASK_ constant is
     * that position's bitmask bit. For example, INDEX_HANDLE_MAX 4 gives mask 1L << 4 = 0x10. The
     * builder's lastFieldSet values use the same positions.
     */
    private static final int INDEX_REMOTE_CHANNEL = 0;
    private static final long MASK_REMOTE_CHANNEL = 1L << INDEX_REMOTE_CHANNEL;

    private static final int INDEX_NEXT_OUTGOING_ID = 1;
    private static final long MASK_NEXT_OUTGOING_ID = 1L << INDEX_NEXT_OUTGOING_ID;

    private static final int INDEX_INCOMING_WINDOW = 2;
    private static final long MASK_INCOMING_WINDOW = 1L << INDEX_INCOMING_WINDOW;

    private static final int INDEX_OUTGOING_WINDOW = 3;
    private static final long MASK_OUTGOING_WINDOW = 1L << INDEX_OUTGOING_WINDOW;

    private static final int INDEX_HANDLE_MAX = 4;
    private static final long MASK_HANDLE_MAX = 1L << INDEX_HANDLE_MAX;
    /**
     * Returned by handleMax() when position 4 was absent or held the marker byte; the value equals
     * 2^32 - 1.
     */
    public static final long DEFAULT_VALUE_HANDLE_MAX = 4294967295L;

    private static final int INDEX_OFFERED_CAPABILITIES = 5;
    private static final long MASK_OFFERED_CAPABILITIES = 1L << INDEX_OFFERED_CAPABILITIES;

    private static final int INDEX_DESIRED_CAPABILITIES = 6;
    private static final long MASK_DESIRED_CAPABILITIES = 1L << INDEX_DESIRED_CAPABILITIES;

    private static final int INDEX_PROPERTIES = 7;
    private static final long MASK_PROPERTIES = 1L << INDEX_PROPERTIES;

    /**
     * Written in place of an absent optional field. Decoding compares the first byte at a position
     * against it and, on a match, skips exactly MISSING_FIELD_BYTE_SIZE bytes.
     */
    private static final byte MISSING_FIELD_BYTE = 64;
    private static final int MISSING_FIELD_BYTE_SIZE = 1;

    /**
     * Sub-flyweights, one per position, reused across wraps. Each is rewrapped only when its field
     * is present, so an absent field's flyweight may still point at data from an earlier wrap and
     * must be guarded by the matching has method.
     */
    private AmqpUShortFW remoteChannelRO = new AmqpUShortFW();
    private AmqpTransferNumberFW nextOutgoingIdRO = new AmqpTransferNumberFW();
    private AmqpUIntFW incomingWindowRO = new AmqpUIntFW();
    private AmqpUIntFW outgoingWindowRO = new AmqpUIntFW();
    private AmqpHandleFW handleMaxRO = new AmqpHandleFW();
    private AmqpArrayFW<AmqpSymbolFW> offeredCapabilitiesRO = new AmqpArrayFW<>(new AmqpSymbolFW());
    private AmqpArrayFW<AmqpSymbolFW> desiredCapabilitiesRO = new AmqpArrayFW<>(new AmqpSymbolFW());
    private AmqpFieldsFW<AmqpValueFW> propertiesRO = new AmqpFieldsFW<>(new AmqpSymbolFW(), new AmqpValueFW());

    /**
     * Inner list flyweight over the same bytes; it supplies the limit, length, field count and
     * fields buffer that this class delegates to.
     */
    private AmqpListFW amqpListRO = new AmqpListFW();

    /**
     * Bit i is set when position i was decoded in the current wrap; it is cleared at the start of
     * every wrap and tryWrap.
     */
    private long bitmask;

    /**
     * Required-field getters check their presence bit only when Java assertions are enabled; with
     * assertions off they read the sub-flyweight whatever the bit says.
     */
    public int remoteChannel()
    {
        assert (bitmask & MASK_REMOTE_CHANNEL) != 0L : "Field \"remoteChannel\" is not set";
        return remoteChannelRO.get();
    }

    public boolean hasRemoteChannel()
    {
        return (bitmask & MASK_REMOTE_CHANNEL) != 0L;
    }

    public long nextOutgoingId()
    {
        assert (bitmask & MASK_NEXT_OUTGOING_ID) != 0L : "Field \"nextOutgoingId\" is not set";
        return nextOutgoingIdRO.get();
    }

    public boolean hasNextOutgoingId()
    {
        return (bitmask & MASK_NEXT_OUTGOING_ID) != 0L;
    }

    public long incomingWindow()
    {
        assert (bitmask & MASK_INCOMING_WINDOW) != 0L : "Field \"incomingWindow\" is not set";
        return incomingWindowRO.get();
    }

    public boolean hasIncomingWindow()
    {
        return (bitmask & MASK_INCOMING_WINDOW) != 0L;
    }

    public long outgoingWindow()
    {
        assert (bitmask & MASK_OUTGOING_WINDOW) != 0L : "Field \"outgoingWindow\" is not set";
        return outgoingWindowRO.get();
    }

    public boolean hasOutgoingWindow()
    {
        return (bitmask & MASK_OUTGOING_WINDOW) != 0L;
    }

    /**
     * Unlike the other getters this one has no assertion: an absent field yields
     * DEFAULT_VALUE_HANDLE_MAX. An explicit value equal to the default is indistinguishable here,
     * so only hasHandleMax tells the two apart.
     */
    public long handleMax()
    {
        return (bitmask & MASK_HANDLE_MAX) != 0L ? handleMaxRO.get() : DEFAULT_VALUE_HANDLE_MAX;
    }

    public boolean hasHandleMax()
    {
        return (bitmask & MASK_HANDLE_MAX) != 0L;
    }

    /**
     * Callers should check hasOfferedCapabilities first, since the assertion may be disabled and
     * the array flyweight could then reflect an earlier wrap.
     */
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

    /**
     * Hands back the fields flyweight itself, through which the caller reads the entries.
     */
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
     * length, fieldCount and fields all delegate to the inner list, so they reflect its most
     * recent wrap.
     */
    @Override
    public int length()
    {
        return amqpListRO.get()
                         .length();
    }

    @Override
    public int fieldCount()
    {
        return amqpListRO.get()
                         .fieldCount();
    }

    @Override
    public DirectBuffer fields()
    {
        return amqpListRO.get()
                         .fields();
    }

    @Override
    public AmqpBeginFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The base state and the inner list are wrapped at the same offset. limit() then comes
        // from the inner list, and checkLimit compares it against maxLimit before any field is
        // read.
        super.wrap(buffer, offset, maxLimit);
        amqpListRO.wrap(buffer, offset, maxLimit);
        int limit = limit();
        checkLimit(limit, maxLimit);

        final int fieldCount = fieldCount();
        // Reset so that flags from a previous wrap of this reused instance do not survive.
        bitmask = 0L;
        final DirectBuffer fields = fields();
        // fieldLimit is an offset into the fields buffer, starting at 0. It advances to each
        // decoded field's limit or by one marker byte. Positions must be decoded strictly in
        // order, because each field starts where the previous one ended.
        int fieldLimit = 0;
        for (int field=0; field < fieldCount; field++)
        {
            // Requires one more byte at the current offset before the marker byte is inspected.
            checkLimit(fieldLimit + 1, limit);
            switch (field)
            {
                // Worked case: in a four-field list whose first field byte is the marker,
                // fieldLimit moves to 1 without setting bit 0. Positions 1 to 3 are then wrapped,
                // leaving bitmask 0xE, and handleMax() returns the default.
                case INDEX_REMOTE_CHANNEL:
                    if (fields.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        remoteChannelRO.wrap(fields, fieldLimit, maxLimit);
                        fieldLimit = remoteChannelRO.limit();
                        bitmask |= MASK_REMOTE_CHANNEL;
                    }
                    else
                    {
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                    // Positions 1 to 3 are wrapped without a marker test, so whatever byte sits
                    // here is handed straight to the sub-flyweight's own wrap.
                    case INDEX_NEXT_OUTGOING_ID:
                        nextOutgoingIdRO.wrap(fields, fieldLimit, maxLimit);
                        fieldLimit = nextOutgoingIdRO.limit();
                        bitmask |= MASK_NEXT_OUTGOING_ID;
                        break;
                    case INDEX_INCOMING_WINDOW:
                        incomingWindowRO.wrap(fields, fieldLimit, maxLimit);
                        fieldLimit = incomingWindowRO.limit();
                        bitmask |= MASK_INCOMING_WINDOW;
                        break;
                    case INDEX_OUTGOING_WINDOW:
                        outgoingWindowRO.wrap(fields, fieldLimit, maxLimit);
                        fieldLimit = outgoingWindowRO.limit();
                        bitmask |= MASK_OUTGOING_WINDOW;
                        break;
                // Optional positions 4 to 7 follow the same pattern as position 0: a marker means
                // skip one byte, otherwise wrap, move fieldLimit and set the bit.
                case INDEX_HANDLE_MAX:
                    if (fields.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        handleMaxRO.wrap(fields, fieldLimit, maxLimit);
                        fieldLimit = handleMaxRO.limit();
                        bitmask |= MASK_HANDLE_MAX;
                    }
                    else
                    {
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_OFFERED_CAPABILITIES:
                    if (fields.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        offeredCapabilitiesRO.wrap(fields, fieldLimit, maxLimit);
                        fieldLimit = offeredCapabilitiesRO.limit();
                        bitmask |= MASK_OFFERED_CAPABILITIES;
                    }
                    else
                    {
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_DESIRED_CAPABILITIES:
                    if (fields.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        desiredCapabilitiesRO.wrap(fields, fieldLimit, maxLimit);
                        fieldLimit = desiredCapabilitiesRO.limit();
                        bitmask |= MASK_DESIRED_CAPABILITIES;
                    }
                    else
                    {
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_PROPERTIES:
                    if (fields.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        propertiesRO.wrap(fields, fieldLimit, maxLimit);
                        fieldLimit = propertiesRO.limit();
                        bitmask |= MASK_PROPERTIES;
                    }
                    else
                    {
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                // Positions beyond 7 are counted by the loop but neither decoded nor skipped, so
                // fieldLimit stays at the end of position 7.
                default:
                    break;
            }
        }
        // Confirms that the decoded fields as a whole did not run past the list's limit.
        checkLimit(fieldLimit, limit);
        return this;
    }

    /**
     * Performs the same walk as wrap, but where wrap calls checkLimit or a sub-flyweight's wrap,
     * this returns null on a failed bound or a null tryWrap. After a null return, bitmask may
     * still hold flags for positions decoded before the failure.
     */
    @Override
    public AmqpBeginFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }
        if (amqpListRO.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }
        // The same bound as the first checkLimit in wrap, tested against maxLimit.
        int limit = limit();
        if (limit > maxLimit)
        {
            return null;
        }

        final int fieldCount = fieldCount();
        bitmask = 0L;
        final DirectBuffer fields = fields();
        int fieldLimit = 0;
        for (int field=0; field < fieldCount; field++)
        {
            // Mirrors wrap's one-byte check before the marker byte is read.
            if (fieldLimit + 1 > limit)
            {
                return null;
            }
            switch (field)
            {
                case INDEX_REMOTE_CHANNEL:
                    if (fields.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (remoteChannelRO.tryWrap(fields, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = remoteChannelRO.limit();
                        bitmask |= MASK_REMOTE_CHANNEL;
                    }
                    else
                    {
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                    case INDEX_NEXT_OUTGOING_ID:
                        if (nextOutgoingIdRO.tryWrap(fields, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = nextOutgoingIdRO.limit();
                        bitmask |= MASK_NEXT_OUTGOING_ID;
                        break;
                    case INDEX_INCOMING_WINDOW:
                        if (incomingWindowRO.tryWrap(fields, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = incomingWindowRO.limit();
                        bitmask |= MASK_INCOMING_WINDOW;
                        break;
                    case INDEX_OUTGOING_WINDOW:
                        if (outgoingWindowRO.tryWrap(fields, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = outgoingWindowRO.limit();
                        bitmask |= MASK_OUTGOING_WINDOW;
                        break;
                case INDEX_HANDLE_MAX:
                    if (fields.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (handleMaxRO.tryWrap(fields, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = handleMaxRO.limit();
                        bitmask |= MASK_HANDLE_MAX;
                    }
                    else
                    {
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_OFFERED_CAPABILITIES:
                    if (fields.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (offeredCapabilitiesRO.tryWrap(fields, fieldLimit, maxLimit) == null)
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
                    if (fields.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (desiredCapabilitiesRO.tryWrap(fields, fieldLimit, maxLimit) == null)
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
                    if (fields.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (propertiesRO.tryWrap(fields, fieldLimit, maxLimit) == null)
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

        // Mirrors the final checkLimit in wrap.
        if (fieldLimit > limit)
        {
            return null;
        }
        return this;
    }

    /**
     * The flyweight ends where the inner list ends, so wrap's bound checks and any caller of
     * limit() see the list's encoded end.
     */
    @Override
    public int limit()
    {
        return amqpListRO.limit();
    }

    /**
     * Optional fields other than handleMax appear only when present, and their arguments stay null
     * otherwise. The required fields and handleMax are always printed; handleMax shows the default
     * when absent.
     */
    @Override
    public String toString()
    {
        Object remoteChannel = null;
        Object offeredCapabilities = null;
        Object desiredCapabilities = null;
        Object properties = null;

        final StringBuilder format = new StringBuilder();
        // Placeholders {0} to {8} match the argument order in the final MessageFormat call, so a
        // placeholder left out of the pattern simply leaves its argument unprinted.
        format.append("AMQP_BEGIN [bitmask={0}");

        if (hasRemoteChannel())
        {
            format.append(", remoteChannel={1}");
            remoteChannel = remoteChannel();
        }
        format.append(", nextOutgoingId={2}");
        format.append(", incomingWindow={3}");
        format.append(", outgoingWindow={4}");
        format.append(", handleMax={5}");

        if (hasOfferedCapabilities())
        {
            format.append(", offeredCapabilities={6}");
            offeredCapabilities = offeredCapabilities();
        }
        if (hasDesiredCapabilities())
        {
            format.append(", desiredCapabilities={7}");
            desiredCapabilities = desiredCapabilities();
        }
        if (hasProperties())
        {
            format.append(", properties={8}");
            properties = properties();
        }
        format.append("]");

        // bitmask is printed as 16 hex digits; for example, positions 1 to 3 present gives
        // 0x000000000000000E.
        return MessageFormat.format(format.toString(),
                String.format("0x%016X", bitmask),
                remoteChannel,
                nextOutgoingId(),
                incomingWindow(),
                outgoingWindow(),
                handleMax(),
                offeredCapabilities,
                desiredCapabilities,
                properties);
    }

    /**
     * Encodes the list into a MutableDirectBuffer by appending one visitor per position to
     * amqpListRW. After wrap, setters must be called in position order. The private default
     * methods fill skipped optional positions below the one being set with marker bytes, keeping
     * every field at its index.
     */
    public static final class Builder extends ListFW.Builder<AmqpBeginFW>
    {
        /**
         * Writers for each position, reused across builds. Each setter's visitor wraps its writer
         * at the buffer, offset and limit handed to it and returns the encoded size.
         */
        private final AmqpUShortFW.Builder remoteChannelRW = new AmqpUShortFW.Builder();
        private final AmqpTransferNumberFW.Builder nextOutgoingIdRW = new AmqpTransferNumberFW.Builder();
        private final AmqpUIntFW.Builder incomingWindowRW = new AmqpUIntFW.Builder();
        private final AmqpUIntFW.Builder outgoingWindowRW = new AmqpUIntFW.Builder();
        private final AmqpHandleFW.Builder handleMaxRW = new AmqpHandleFW.Builder();
        private final AmqpArrayFW.Builder<AmqpSymbolFW.Builder, AmqpSymbolFW> offeredCapabilitiesRW;
        private final AmqpArrayFW.Builder<AmqpSymbolFW.Builder, AmqpSymbolFW> desiredCapabilitiesRW;
        private final AmqpFieldsFW.Builder<AmqpValueFW, AmqpValueFW.Builder> propertiesRW;

        /**
         * Highest list position written since the last wrap, with -1 meaning none. The order
         * assertions compare against it, and the default helpers use it to decide which gaps to
         * fill.
         */
        private int lastFieldSet = -1;

        private final AmqpListFW.Builder amqpListRW = new AmqpListFW.Builder();

        /**
         * The array and fields writers are built here with fresh element flyweights and builders
         * for symbols and values.
         */
        public Builder()
        {
            super(new AmqpBeginFW());
            this.offeredCapabilitiesRW = new AmqpArrayFW.Builder<>(new AmqpSymbolFW.Builder(), new
                AmqpSymbolFW());
            this.desiredCapabilitiesRW = new AmqpArrayFW.Builder<>(new AmqpSymbolFW.Builder(), new AmqpSymbolFW());
            this.propertiesRW = new AmqpFieldsFW.Builder<>(new AmqpSymbolFW(), new AmqpValueFW(), new
                AmqpSymbolFW.Builder(), new AmqpValueFW.Builder());
        }

        /**
         * Allowed only as the first field since wrap; it writes position 0.
         */
        public AmqpBeginFW.Builder remoteChannel(
            int value)
        {
            assert lastFieldSet < 0 : "Field \"remoteChannel\" cannot be set out of order";
            amqpListRW.field((b, o, m) -> remoteChannelRW.wrap(b, o, m)
                                                         .set(value)
                                                         .build()
                                                         .sizeof());
            lastFieldSet = 0;
            return this;
        }

        public AmqpBeginFW.Builder nextOutgoingId(
            long value)
        {
            assert lastFieldSet < 1 : "Field \"nextOutgoingId\" cannot be set out of order";
            // If position 0 was skipped, a marker is written first so that the value lands at
            // position 1.
            if (lastFieldSet < 0)
            {
                defaultRemoteChannel();
            }
            amqpListRW.field((b, o, m) -> nextOutgoingIdRW.wrap(b, o, m)
                                                         .set(value)
                                                         .build()
                                                         .sizeof());
            lastFieldSet = 1;
            return this;
        }

        public AmqpBeginFW.Builder incomingWindow(
            long value)
        {
            assert lastFieldSet < 2 : "Field \"incomingWindow\" cannot be set out of order";
            // Required fields permit no gap: each asserts that the immediately preceding position
            // was the last one written.
            assert lastFieldSet == 1 : "Prior required field \"nextOutgoingId\" is not set";
            amqpListRW.field((b, o, m) -> incomingWindowRW.wrap(b, o, m)
                                                         .set(value)
                                                         .build()
                                                         .sizeof());
            lastFieldSet = 2;
            return this;
        }

        public AmqpBeginFW.Builder outgoingWindow(
            long value)
        {
            assert lastFieldSet < 3 : "Field \"outgoingWindow\" cannot be set out of order";
            assert lastFieldSet == 2 : "Prior required field \"incomingWindow\" is not set";
            amqpListRW.field((b, o, m) -> outgoingWindowRW.wrap(b, o, m)
                                                         .set(value)
                                                         .build()
                                                         .sizeof());
            lastFieldSet = 3;
            return this;
        }

        public AmqpBeginFW.Builder handleMax(
            long value)
        {
            assert lastFieldSet < 4 : "Field \"handleMax\" cannot be set out of order";
            // handleMax also demands that outgoingWindow was the last field, so it cannot follow a
            // skipped required field.
            assert lastFieldSet == 3 : "Prior required field \"outgoingWindow\" is not set";
            amqpListRW.field((b, o, m) -> handleMaxRW.wrap(b, o, m)
                                                         .set(value)
                                                         .build()
                                                         .sizeof());
            lastFieldSet = 4;
            return this;
        }

        public AmqpBeginFW.Builder offeredCapabilities(
            ArrayFW<AmqpSymbolFW> value)
        {
            assert lastFieldSet < 5 : "Field \"offeredCapabilities\" cannot be set out of order";
            // When handleMax was skipped, a marker goes to position 4; defaultHandleMax asserts
            // that outgoingWindow came right before it.
            if (lastFieldSet < 4)
            {
                defaultHandleMax();
            }
            // The visitor copies the source array's item bytes from 0 up to that buffer's
            // capacity, passing along its field count and maxLength.
            amqpListRW.field((b, o, m) -> offeredCapabilitiesRW.wrap(b, o, m)
                                                         .items(value.items(), 0, value.items().capacity(),
                                                                value.fieldCount(), value.maxLength())
                                                         .build()
                                                         .sizeof());
            lastFieldSet = 5;
            return this;
        }

        public AmqpBeginFW.Builder desiredCapabilities(
            ArrayFW<AmqpSymbolFW> value)
        {
            assert lastFieldSet < 6 : "Field \"desiredCapabilities\" cannot be set out of order";
            if (lastFieldSet < 5)
            {
                defaultOfferedCapabilities();
            }
            amqpListRW.field((b, o, m) -> desiredCapabilitiesRW.wrap(b, o, m)
                                                         .items(value.items(), 0, value.items().capacity(),
                                                                value.fieldCount(), value.maxLength())
                                                         .build()
                                                         .sizeof());
            lastFieldSet = 6;
            return this;
        }

        public AmqpBeginFW.Builder properties(
            AmqpFieldsFW<AmqpValueFW> value)
        {
            assert lastFieldSet < 7 : "Field \"properties\" cannot be set out of order";
            // Worked case: after outgoingWindow, with lastFieldSet at 3, this chains
            // defaultDesiredCapabilities, defaultOfferedCapabilities and defaultHandleMax. Markers
            // are written at 4, 5 and 6 before the properties at 7, eight fields in all.
            if (lastFieldSet < 6)
            {
                defaultDesiredCapabilities();
            }
            // Copies the source's entry bytes, up to that buffer's capacity, and its field count
            // into propertiesRW, then reports the built size as the field's length.
            amqpListRW.field((b, o, m) ->
            {
                AmqpFieldsFW.Builder<AmqpValueFW, AmqpValueFW.Builder> props = propertiesRW.wrap(b, o, m);
                props.entries(value.entries(), 0, value.entries().capacity(), value.fieldCount());
                return props.build().sizeof();
            });
            lastFieldSet = 7;
            return this;
        }

        /**
         * Each default helper appends a one-byte marker through missingField and moves
         * lastFieldSet to its own position.
         */
        private AmqpBeginFW.Builder defaultRemoteChannel()
        {
            amqpListRW.field(AmqpBeginFW.Builder::missingField);
            lastFieldSet = 0;
            return this;
        }

        private AmqpBeginFW.Builder defaultHandleMax()
        {
            assert lastFieldSet == 3 : "Prior required field \"outgoingWindow\" is not set";
            amqpListRW.field(AmqpBeginFW.Builder::missingField);
            lastFieldSet = 4;
            return this;
        }

        /**
         * The defaults chain downward: each first fills any lower gap, so that the marker it
         * writes sits at its own position.
         */
        private AmqpBeginFW.Builder defaultOfferedCapabilities()
        {
            if (lastFieldSet < 4)
            {
                defaultHandleMax();
            }
            amqpListRW.field(AmqpBeginFW.Builder::missingField);
            lastFieldSet = 5;
            return this;
        }

        private AmqpBeginFW.Builder defaultDesiredCapabilities()
        {
            if (lastFieldSet < 5)
            {
                defaultOfferedCapabilities();
            }
            amqpListRW.field(AmqpBeginFW.Builder::missingField);
            lastFieldSet = 6;
            return this;
        }

        /**
         * Visitor that writes the marker byte at the given offset and reports one byte used.
         */
        private static int missingField(MutableDirectBuffer buffer, int offset, int maxLimit)
        {
            buffer.putByte(offset, MISSING_FIELD_BYTE);
            return MISSING_FIELD_BYTE_SIZE;
        }

        /**
         * The raw field appenders bypass the typed setters and set lastFieldSet to 7. This makes
         * any later typed setter fail its order assertion and lets build's assertions pass.
         */
        @Override
        public AmqpBeginFW.Builder field(Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.field(visitor);
            lastFieldSet = 7;
            return this;
        }

        @Override
        public AmqpBeginFW.Builder fields(int fieldCount, Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.fields(fieldCount, visitor);
            lastFieldSet = 7;
            return this;
        }

        @Override
        public AmqpBeginFW.Builder fields(int fieldCount, DirectBuffer buffer, int index, int length)
        {
            amqpListRW.fields(fieldCount, buffer, index, length);
            lastFieldSet = 7;
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Resetting lastFieldSet lets a reused builder start again at position 0; the inner
            // list writer is wrapped at the same offset.
            lastFieldSet = -1;
            amqpListRW.wrap(buffer, offset, maxLimit);
            return this;
        }

        @Override
        public AmqpBeginFW build()
        {
            // Only the positions up to outgoingWindow are demanded. handleMax and later positions
            // may be absent, and no markers are added for them here.
            assert lastFieldSet >= 1 : "Required field \"nextOutgoingId\" is not set";
            assert lastFieldSet >= 2 : "Required field \"incomingWindow\" is not set";
            assert lastFieldSet >= 3 : "Required field \"outgoingWindow\" is not set";
            // The result's limit is taken from the finished inner list before the base build
            // returns the flyweight.
            limit(amqpListRW.build().limit());
            return super.build();
        }
    }
}
