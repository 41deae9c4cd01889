/*
 * Decodes and encodes the AMQP open composite as a list of up to ten positional fields over an
 * Agrona buffer. Decoding goes through wrap or tryWrap. Each delegates list framing to a nested
 * list flyweight, then walks the field bytes in index order. It wraps one reusable sub-flyweight
 * per present field and records in bitmask which fields were present, which every accessor then
 * checks. The nested Builder writes fields through a list builder in strictly ascending index
 * order. It fills any skipped optional slot with a one-byte placeholder so later fields keep their
 * positions, and build takes its limit from the list builder.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.text.MessageFormat;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.ArrayFW;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;
import org.zenlavo.nukleus.amqp.internal.types.StringFW;

/*
 * This class represents an AMQP Open frame
 *  <definition name="Open">
         <dt:composite>
                <dt:descriptor name="amqp:open:list" code="0x00000000:0x00000010"/>
                <field name="container-id" type="string" mandatory="true"/>
                <field name="hostname" type="string"/>
                <field name="max-frame-size" type="uint" default="4294967295"/>
                <field name="channel-max" type="ushort" default="65535"/>
                <field name="idle-time-out" type="milliseconds"/>
                <field name="outgoing-locales" type="ietf-language-tag" multiple="true"/>
                <field name="incoming-locales" type="ietf-language-tag" multiple="true"/>
                <field name="offered-capabilities" type="symbol" multiple="true"/>
                <field name="desired-capabilities" type="symbol" multiple="true"/>
                <field name="properties" type="fields"/>
            </dt:composite>
    </definition>
 *
 */
public final class AmqpOpenFW extends ListFW
{
    /**
     * Field positions within the encoded list. Each index is also a switch label in wrap and
     * tryWrap, and a value the Builder compares with lastFieldSet. The matching mask is bit INDEX
     * of bitmask; for example, INDEX_PROPERTIES 9 gives 1 << 9 = 512.
     */
    private static final int INDEX_CONTAINER_ID = 0;
    /**
     * The shift is done in int arithmetic and then widened to long, which gives the intended
     * single bit for indices 0 through 30; all ten indices here fall in that range.
     */
    private static final long MASK_CONTAINER_ID = 0x01 << INDEX_CONTAINER_ID;

    private static final int INDEX_HOSTNAME = 1;
    private static final long MASK_HOSTNAME = 0x01 << INDEX_HOSTNAME;

    private static final int INDEX_MAX_FRAME_SIZE = 2;
    private static final long MASK_MAX_FRAME_SIZE = 0x01 << INDEX_MAX_FRAME_SIZE;
    /**
     * Held in a long because the value exceeds Integer.MAX_VALUE. maxFrameSize() returns it when
     * the frame carried no max-frame-size.
     */
    public static final long DEFAULT_VALUE_MAX_FRAME_SIZE = 4294967295L; // (2^32)-1

    private static final int INDEX_CHANNEL_MAX = 3;
    private static final long MASK_CHANNEL_MAX = 0x01 << INDEX_CHANNEL_MAX;
    /**
     * Returned by channelMax() when the field is absent; it equals the largest unsigned 16-bit
     * value.
     */
    public static final int DEFAULT_VALUE_CHANNEL_MAX = 65535;

    private static final int INDEX_IDLE_TIME_OUT = 4;
    private static final long MASK_IDLE_TIME_OUT = 0x01 << INDEX_IDLE_TIME_OUT;

    private static final int INDEX_OUTGOING_LOCALES = 5;
    private static final long MASK_OUTGOING_LOCALES = 0x01 << INDEX_OUTGOING_LOCALES;

    private static final int INDEX_INCOMING_LOCALES = 6;
    private static final long MASK_INCOMING_LOCALES = 0x01 << INDEX_INCOMING_LOCALES;

    private static final int INDEX_OFFERED_CAPABILITIES = 7;
    private static final long MASK_OFFERED_CAPABILITIES = 0x01 << INDEX_OFFERED_CAPABILITIES;

    private static final int INDEX_DESIRED_CAPABILITIES = 8;
    private static final long MASK_DESIRED_CAPABILITIES = 0x01 << INDEX_DESIRED_CAPABILITIES;

    private static final int INDEX_PROPERTIES = 9;
    private static final long MASK_PROPERTIES = 0x01 << INDEX_PROPERTIES;

    /**
     * Byte that marks an absent optional field in the encoded list. Decoding compares the first
     * byte of each optional field against it, and Builder.missingField writes it. It is one byte
     * long, so skipping an absent field advances the field cursor by exactly one.
     */
    private static final byte MISSING_FIELD_BYTE = 0x40;
    private static final int MISSING_FIELD_BYTE_SIZE = 1;

    /**
     * One reusable read-only flyweight per field, rewrapped on every wrap or tryWrap. A value
     * returned by an accessor reads from whatever that flyweight last wrapped, so it must not be
     * kept across the next wrap of this object.
     */
    private AmqpStringFW containerIdRO = new AmqpStringFW();
    private AmqpStringFW hostnameRO = new AmqpStringFW();
    private AmqpUIntFW maxFrameSizeRO = new AmqpUIntFW();
    private AmqpUShortFW channelMaxRO = new AmqpUShortFW();
    private AmqpMillisecondsFW idleTimeOutRO = new AmqpMillisecondsFW();
    private AmqpArrayFW<AmqpIETFLanguageTagFW> outgoingLocalesRO = new AmqpArrayFW<>(new AmqpIETFLanguageTagFW());
    private AmqpArrayFW<AmqpIETFLanguageTagFW> incomingLocalesRO = new AmqpArrayFW<>(new AmqpIETFLanguageTagFW());
    private AmqpArrayFW<AmqpSymbolFW> offeredCapabilitiesRO = new AmqpArrayFW<>(new AmqpSymbolFW());
    private AmqpArrayFW<AmqpSymbolFW> desiredCapabilitiesRO = new AmqpArrayFW<>(new AmqpSymbolFW());
    private AmqpFieldsFW<AmqpValueFW> propertiesRO = new AmqpFieldsFW<AmqpValueFW>(new AmqpSymbolFW(), new AmqpValueFW());

    /**
     * Wraps the same bytes as this list. length, fieldCount, fields and limit all delegate to it,
     * so it must be wrapped before any of them is used.
     */
    private AmqpListFW amqpListRO = new AmqpListFW();

    // Fields of this extensive builder-pattern implementation may be unset.
    private long bitmask;

    /**
     * The check is an assert, so it runs only with assertions enabled. Without them, an unset
     * field still reads from containerIdRO, which holds whatever it last wrapped, possibly from an
     * earlier frame.
     */
    public StringFW containerId()
    {
        assert (bitmask & MASK_CONTAINER_ID) != 0 : "Field \"containerId\" is not set";
        return containerIdRO.get();
    }

    /**
     * The has methods let callers test presence before calling the getters that assert.
     * containerId is set whenever fieldCount is at least one.
     */
    public boolean hasContainerId()
    {
        return (bitmask & MASK_CONTAINER_ID) != 0;
    }

    /**
     * Bit 1 stays clear when the list had only one field, or when the second field's first byte
     * was the missing-field byte.
     */
    public StringFW hostname()
    {
        assert (bitmask & MASK_HOSTNAME) != 0 : "Field \"hostname\" is not set";
        return hostnameRO.get();
    }

    public boolean hasHostname()
    {
        return (bitmask & MASK_HOSTNAME) != 0;
    }

    /**
     * Returns the max frame size, or DEFAULT_VALUE_MAX_FRAME_SIZE when the field is not set.
     */
    public long maxFrameSize()
    {
        // Example: a frame with fieldCount 2 (containerId and hostname) leaves bit 2 clear. The
        // method then returns 4294967295 without touching maxFrameSizeRO.
        return (bitmask & MASK_MAX_FRAME_SIZE) != 0 ? maxFrameSizeRO.get() : DEFAULT_VALUE_MAX_FRAME_SIZE;
    }

    public boolean hasMaxFrameSize()
    {
        return (bitmask & MASK_MAX_FRAME_SIZE) != 0;
    }

    /**
     * Returns the channel max, or DEFAULT_VALUE_CHANNEL_MAX when the field is not set.
     */
    public int channelMax()
    {
        // Example: a frame with fieldCount 3 leaves bit 3 clear, so the result is 65535. A frame
        // whose fourth field holds a value returns channelMaxRO.get() instead.
        return (bitmask & MASK_CHANNEL_MAX) != 0 ? channelMaxRO.get() : DEFAULT_VALUE_CHANNEL_MAX;
    }

    public boolean hasChannelMax()
    {
        return (bitmask & MASK_CHANNEL_MAX) != 0;
    }

    /**
     * Unlike maxFrameSize and channelMax there is no default here, so callers should check
     * hasIdleTimeOut first.
     */
    public long idleTimeOut()
    {
        assert (bitmask & MASK_IDLE_TIME_OUT) != 0 : "Field \"idleTimeOut\" is not set";
        return idleTimeOutRO.get();
    }

    public boolean hasIdleTimeOut()
    {
        return (bitmask & MASK_IDLE_TIME_OUT) != 0;
    }

    /**
     * Returns the array view wrapped over the field bytes; it is valid only while the wrapped
     * buffer is unchanged.
     */
    public ArrayFW<AmqpIETFLanguageTagFW> outgoingLocales()
    {
        assert (bitmask & MASK_OUTGOING_LOCALES) != 0 : "Field \"outgoingLocales\" is not set";
        return outgoingLocalesRO.get();
    }

    public boolean hasOutgoingLocales()
    {
        return (bitmask & MASK_OUTGOING_LOCALES) != 0;
    }

    public ArrayFW<AmqpIETFLanguageTagFW> incomingLocales()
    {
        assert (bitmask & MASK_INCOMING_LOCALES) != 0 : "Field \"incomingLocales\" is not set";
        return incomingLocalesRO.get();
    }

    public boolean hasIncomingLocales()
    {
        return (bitmask & MASK_INCOMING_LOCALES) != 0;
    }

    public ArrayFW<AmqpSymbolFW> offeredCapabilities()
    {
        assert (bitmask & MASK_OFFERED_CAPABILITIES) != 0 : "Field \"offeredCapabilities\" is not set";
        return offeredCapabilitiesRO.get();
    }

    public boolean hasOfferedCapabilities()
    {
        return (bitmask & MASK_OFFERED_CAPABILITIES) != 0;
    }

    public ArrayFW<AmqpSymbolFW> desiredCapabilities()
    {
        assert (bitmask & MASK_DESIRED_CAPABILITIES) != 0 : "Field \"desiredCapabilities\" is not set";
        return desiredCapabilitiesRO.get();
    }

    public boolean hasDesiredCapabilities()
    {
        return (bitmask & MASK_DESIRED_CAPABILITIES) != 0;
    }

    /**
     * Asserts presence like the other getters; with assertions off it hands back propertiesRO as
     * last wrapped.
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

    @Override
    public int length()
    {
        // Comes from the nested list flyweight, so it reflects the list encoding that wrap parsed
        // rather than anything computed in this class.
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
        // Buffer holding only the field bytes. wrap and tryWrap therefore start their field cursor
        // at zero within it rather than at offset.
        return amqpListRO.get().fields();
    }

    @Override
    public AmqpOpenFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // super.wrap records the base buffer and offset, then amqpListRO parses the list framing.
        // limit() reads amqpListRO, so this order must hold before the limit is taken.
        super.wrap(buffer, offset, maxLimit);

        amqpListRO.wrap(buffer, offset, maxLimit);

        final int limit = limit();

        // Rejects a list whose end lies beyond the caller's maxLimit before any field is read.
        checkLimit(limit, maxLimit);

        // Taken from the encoded list and may be fewer than ten; any trailing fields are simply
        // absent. Indexes above nine fall to the default case and are not parsed.
        final int fieldCount = fieldCount();

        // reset the bitmask
        bitmask = 0;

        final DirectBuffer fieldsBuffer = fields();

        // input: list header is removed (by call to amqpListRO.get())
        int fieldLimit = 0;
        // Each field starts at the previous field's limit, so fields are parsed strictly in order.
        // A field cannot be skipped unparsed, because its length comes only from its own encoding.
        for (int field = 0; field < fieldCount; field++)
        {
            // Requires room for at least the field's first byte before that byte is read or
            // wrapped.
            checkLimit(fieldLimit + 1, limit);

            switch(field)
            {
                // container-id is treated as mandatory, so the missing-field byte is not tested
                // and the slot is always wrapped as a string.
                case INDEX_CONTAINER_ID:
                    containerIdRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = containerIdRO.limit();
                    bitmask |= MASK_CONTAINER_ID;
                    break;
                case INDEX_HOSTNAME:
                    // An absent hostname costs one byte. Example: with fields [container-id ending
                    // at 10, missing byte, uint], the cursor goes from 10 to 11, bit 1 stays
                    // clear, and max-frame-size is wrapped at 11.
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        hostnameRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = hostnameRO.limit();
                        bitmask |= MASK_HOSTNAME;
                    }
                    else
                    {
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_MAX_FRAME_SIZE:
                    // Same present-or-missing pattern as hostname. When present, bit 2 is set and
                    // maxFrameSize() stops returning the default.
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        maxFrameSizeRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = maxFrameSizeRO.limit();
                        bitmask |= MASK_MAX_FRAME_SIZE;
                    }
                    else
                    {
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_CHANNEL_MAX:
                    // When the slot holds the missing byte, bit 3 stays clear and channelMax()
                    // falls back to 65535.
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        channelMaxRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = channelMaxRO.limit();
                        bitmask |= MASK_CHANNEL_MAX;
                    }
                    else
                    {
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_IDLE_TIME_OUT:
                    // idle-time-out follows the same pattern but has no fallback value in its
                    // getter.
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        idleTimeOutRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = idleTimeOutRO.limit();
                        bitmask |= MASK_IDLE_TIME_OUT;
                    }
                    else
                    {
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_OUTGOING_LOCALES:
                    // Array fields are wrapped as a whole, and the cursor jumps to the array's own
                    // limit past all of its items.
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        outgoingLocalesRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = outgoingLocalesRO.limit();
                        bitmask |= MASK_OUTGOING_LOCALES;
                    }
                    else
                    {
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_INCOMING_LOCALES:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        incomingLocalesRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = incomingLocalesRO.limit();
                        bitmask |= MASK_INCOMING_LOCALES;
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
                    // Last known slot; after it the cursor should sit at the end of the list's
                    // field bytes.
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
                default:
                    // For fields past index nine the cursor stops advancing, so the remaining
                    // iterations only repeat the bounds check at the same position.
                    break;
            }
        }

        // Final check that the consumed field bytes do not run past the list's limit.
        checkLimit(fieldLimit, limit);

        return this;
    }

    @Override
    public AmqpOpenFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Mirrors wrap, but returns null instead of failing whenever a bound is exceeded or a
        // sub-flyweight cannot be wrapped. After a null return, bitmask holds only the bits set
        // before the failing field, so the accessors must not be used.
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        if (amqpListRO.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        final int limit = limit();

        // Explicit comparison that takes the place of checkLimit in wrap, so the method returns
        // null rather than failing.
        if (limit > maxLimit)
        {
            return null;
        }

        final int fieldCount = fieldCount();

        // reset the bitmask
        bitmask = 0;

        final DirectBuffer fieldsBuffer = fields();

        // input: list header is removed (by call to amqpListRO.get())
        int fieldLimit = 0;
        for (int field = 0; field < fieldCount; field++)
        {
            // Null when not even the first byte of the next field fits.
            if (fieldLimit + 1 > limit)
            {
                return null;
            }

            switch(field)
            {
                case INDEX_CONTAINER_ID:
                    // As in wrap, container-id is wrapped without a missing-byte test. Here a
                    // failed wrap returns null.
                    if (containerIdRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = containerIdRO.limit();
                    bitmask |= MASK_CONTAINER_ID;
                    break;
                case INDEX_HOSTNAME:
                    // Present-or-missing handling as in wrap, with each sub-flyweight's tryWrap
                    // result checked for null before the cursor moves.
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (hostnameRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = hostnameRO.limit();
                        bitmask |= MASK_HOSTNAME;
                    }
                    else
                    {
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_MAX_FRAME_SIZE:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (maxFrameSizeRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = maxFrameSizeRO.limit();
                        bitmask |= MASK_MAX_FRAME_SIZE;
                    }
                    else
                    {
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_CHANNEL_MAX:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (channelMaxRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = channelMaxRO.limit();
                        bitmask |= MASK_CHANNEL_MAX;
                    }
                    else
                    {
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_IDLE_TIME_OUT:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (idleTimeOutRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = idleTimeOutRO.limit();
                        bitmask |= MASK_IDLE_TIME_OUT;
                    }
                    else
                    {
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_OUTGOING_LOCALES:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (outgoingLocalesRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = outgoingLocalesRO.limit();
                        bitmask |= MASK_OUTGOING_LOCALES;
                    }
                    else
                    {
                        fieldLimit += MISSING_FIELD_BYTE_SIZE;
                    }
                    break;
                case INDEX_INCOMING_LOCALES:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (incomingLocalesRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = incomingLocalesRO.limit();
                        bitmask |= MASK_INCOMING_LOCALES;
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

        // Null when the parsed fields extend past the list's limit; otherwise the wrap succeeded.
        if (fieldLimit > limit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The end of the whole encoded list as parsed by the nested list flyweight, which is also
        // where the next frame element would start.
        return amqpListRO.limit();
    }

    @Override
    public String toString()
    {
        // Optional values stay null unless present. Their placeholders are appended only when
        // present, so an unused argument is never rendered.
        Object hostname = null;
        Object idleTimeOut = null;
        Object outgoingLocales = null;
        Object incomingLocales = null;
        Object offeredCapabilities = null;
        Object desiredCapabilities = null;
        Object properties = null;

        StringBuilder format = new StringBuilder();
        format.append("AMQP_OPEN [bitmask={0}");
        // containerId, maxFrameSize and channelMax are always rendered; containerId() asserts when
        // the field is unset. The other two show their defaults when absent.
        format.append(", containerId={1}");
        if (hasHostname())
        {
            format.append(", hostname={2}");
            hostname = hostname();
        }
        format.append(", maxFrameSize={3}");
        format.append(", channelMax={4}");
        if (hasIdleTimeOut())
        {
            format.append(", idleTimeOut={5}");
            idleTimeOut = idleTimeOut();
        }
        if (hasOutgoingLocales())
        {
            format.append(", outgoingLocales={6}");
            outgoingLocales = outgoingLocales();
        }
        if (hasIncomingLocales())
        {
            format.append(", incomingLocales={7}");
            incomingLocales = incomingLocales();
        }
        if (hasOfferedCapabilities())
        {
            format.append(", offeredCapabilities={8}");
            offeredCapabilities = offeredCapabilities();
        }
        if (hasDesiredCapabilities())
        {
            format.append(", desiredCapabilities={9}");
            desiredCapabilities = desiredCapabilities();
        }
        if (hasProperties())
        {
            format.append(", properties={10}");
            properties = properties();
        }
        format.append("]");

        // Arguments are positional and must stay aligned with the placeholder numbers, for example
        // {3} with maxFrameSize(). bitmask is printed as hexadecimal with a width of 16.
        return MessageFormat.format(format.toString(),
            String.format("0x%016X", bitmask),
            containerId(),
            hostname,
            maxFrameSize(),
            channelMax(),
            idleTimeOut,
            outgoingLocales,
            incomingLocales,
            offeredCapabilities,
            desiredCapabilities,
            properties);
    }

    /**
     * A Builder for creating AmqpOpenFW instances. It enforces constraints on the order of when properties may be set and
     * checks the required field during build().
     */
    public static final class Builder extends ListFW.Builder<AmqpOpenFW>
    {
        /**
         * One writer per field. Each is rewrapped inside its visitor at the buffer, offset and
         * limit that the list builder passes in.
         */
        private final AmqpStringFW.Builder containerIdRW = new AmqpStringFW.Builder();
        private final AmqpStringFW.Builder hostnameRW = new AmqpStringFW.Builder();
        private final AmqpUIntFW.Builder maxFrameSizeRW = new AmqpUIntFW.Builder();
        private final AmqpUShortFW.Builder channelMaxRW = new AmqpUShortFW.Builder();
        private final AmqpMillisecondsFW.Builder idleTimeOutRW = new AmqpMillisecondsFW.Builder();
        private final AmqpArrayFW.Builder<AmqpIETFLanguageTagFW.Builder, AmqpIETFLanguageTagFW> outgoingLocalesRW =
            new AmqpArrayFW.Builder<>(new AmqpIETFLanguageTagFW.Builder(), new AmqpIETFLanguageTagFW());
        private final AmqpArrayFW.Builder<AmqpIETFLanguageTagFW.Builder, AmqpIETFLanguageTagFW> incomingLocalesRW =
            new AmqpArrayFW.Builder<>(new AmqpIETFLanguageTagFW.Builder(), new AmqpIETFLanguageTagFW());
        private final AmqpArrayFW.Builder<AmqpSymbolFW.Builder, AmqpSymbolFW> offeredCapabilitiesRW =
            new AmqpArrayFW.Builder<>(new AmqpSymbolFW.Builder(), new AmqpSymbolFW());
        private final AmqpArrayFW.Builder<AmqpSymbolFW.Builder, AmqpSymbolFW> desiredCapabilitiesRW =
            new AmqpArrayFW.Builder<>(new AmqpSymbolFW.Builder(), new AmqpSymbolFW());
        private final AmqpFieldsFW.Builder<AmqpValueFW, AmqpValueFW.Builder> propertiesRW =
            new AmqpFieldsFW.Builder<>
            (
                new AmqpSymbolFW(),
                new AmqpValueFW(),
                new AmqpSymbolFW.Builder(),
                new AmqpValueFW.Builder()
            );
        /**
         * Index of the highest field written so far, -1 after wrap. Setters assert that it is
         * below their own index, and the default methods raise it as they fill gaps.
         */
        private int lastFieldSet = -1;
        /**
         * All fields, placeholders included, go through this list builder; build takes its limit
         * from it.
         */
        private final AmqpListFW.Builder amqpListRW = new AmqpListFW.Builder();

        public Builder()
        {
            // The fresh AmqpOpenFW passed to super is the object that build returns.
            super(new AmqpOpenFW());
        }

        public Builder containerId(StringFW value)
        {
            assert lastFieldSet < INDEX_CONTAINER_ID : "Field \"containerId\" cannot be set out of order";
            // The visitor returns the number of bytes it wrote, which lets the list builder
            // advance past the field.
            amqpListRW.field((b, o, m) -> containerIdRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_CONTAINER_ID;
            return this;
        }

        public Builder hostname(StringFW value)
        {
            assert lastFieldSet < INDEX_HOSTNAME : "Field \"hostname\" cannot be set out of order";
            // No backfill here: container-id is required, so it must be exactly the last field
            // written.
            assert lastFieldSet == INDEX_CONTAINER_ID : "Prior required field \"containerId\" is not set";
            amqpListRW.field((b, o, m) -> hostnameRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_HOSTNAME;
            return this;
        }

        public Builder maxFrameSize(long value)
        {
            assert lastFieldSet < INDEX_MAX_FRAME_SIZE : "Field \"maxFrameSize\" cannot be set out of order";
            // Backfill example: after containerId, lastFieldSet is 0. Calling maxFrameSize writes
            // a missing-field byte for hostname through defaultHostname, then the uint, leaving
            // lastFieldSet at 2.
            if (lastFieldSet < INDEX_HOSTNAME)
            {
                defaultHostname();
            }
            amqpListRW.field((b, o, m) -> maxFrameSizeRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_MAX_FRAME_SIZE;
            return this;
        }

        public Builder channelMax(int value)
        {
            assert lastFieldSet < INDEX_CHANNEL_MAX : "Field \"channelMax\" cannot be set out of order";
            // Example: with only containerId written, defaultMaxFrameSize first writes a
            // placeholder for hostname, then one for max-frame-size, before channelMax goes in as
            // the fourth field.
            if (lastFieldSet < INDEX_MAX_FRAME_SIZE)
            {
                defaultMaxFrameSize();
            }
            amqpListRW.field((b, o, m) -> channelMaxRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_CHANNEL_MAX;
            return this;
        }

        public Builder idleTimeOut(long value)
        {
            assert lastFieldSet < INDEX_IDLE_TIME_OUT : "Field \"idleTimeOut\" cannot be set out of order";
            // Gaps below idle-time-out are filled through defaultChannelMax, which in turn
            // recurses down to the first unwritten index.
            if (lastFieldSet < INDEX_CHANNEL_MAX)
            {
                defaultChannelMax();
            }
            amqpListRW.field((b, o, m) -> idleTimeOutRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_IDLE_TIME_OUT;
            return this;
        }

        public Builder outgoingLocales(ArrayFW<AmqpIETFLanguageTagFW> value)
        {
            assert lastFieldSet < INDEX_OUTGOING_LOCALES : "Field \"outgoingLocales\" cannot be set out of order";
            if (lastFieldSet < INDEX_IDLE_TIME_OUT)
            {
                defaultIdleTimeOut();
            }
            // Copies the whole capacity of the source array's item buffer, together with its field
            // count and maxLength, into the array writer.
            amqpListRW.field((b, o, m) -> outgoingLocalesRW.wrap(b, o, m)
                        .items(value.items(), 0, value.items().capacity(), value.fieldCount(), value.maxLength()).build().sizeof());
            lastFieldSet = INDEX_OUTGOING_LOCALES;
            return this;
        }

        public Builder incomingLocales(ArrayFW<AmqpIETFLanguageTagFW> value)
        {
            assert lastFieldSet < INDEX_INCOMING_LOCALES : "Field \"incomingLocales\" cannot be set out of order";
            if (lastFieldSet < INDEX_OUTGOING_LOCALES)
            {
                defaultOutgoingLocales();
            }
            amqpListRW.field((b, o, m) -> incomingLocalesRW.wrap(b, o, m)
                .items(value.items(), 0, value.items().capacity(), value.fieldCount(), value.maxLength()).build().sizeof());
            lastFieldSet = INDEX_INCOMING_LOCALES;
            return this;
        }

        public Builder offeredCapabilities(ArrayFW<AmqpSymbolFW> value)
        {
            assert lastFieldSet < INDEX_OFFERED_CAPABILITIES : "Field \"offeredCapabilities\" cannot be set out of order";
            // Example: after containerId alone, this call writes six placeholders (indexes 1 to 6)
            // before the offered capabilities.
            if (lastFieldSet < INDEX_INCOMING_LOCALES)
            {
                defaultIncomingLocales();
            }
            amqpListRW.field((b, o, m) -> offeredCapabilitiesRW.wrap(b, o, m)
                .items(value.items(), 0, value.items().capacity(), value.fieldCount(), value.maxLength()).build().sizeof());
            lastFieldSet = INDEX_OFFERED_CAPABILITIES;
            return this;
        }

        public Builder desiredCapabilities(ArrayFW<AmqpSymbolFW> value)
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
         * Highest index. After it no typed setter passes its ordering assertion.
         */
        public Builder properties(AmqpFieldsFW<AmqpValueFW> value)
        {
            assert lastFieldSet < INDEX_PROPERTIES : "Field \"properties\" cannot be set out of order";
            if (lastFieldSet < INDEX_DESIRED_CAPABILITIES)
            {
                defaultDesiredCapabilities();
            }
            amqpListRW.field((b, o, m) ->
            {
                AmqpFieldsFW.Builder<AmqpValueFW, AmqpValueFW.Builder> properties = propertiesRW.wrap(b, o, m);
                // Copies the whole capacity of the source entries buffer and its field count, then
                // returns the built size so the list builder can advance.
                properties.entries(value.entries(), 0, value.entries().capacity(), value.fieldCount());
                return properties.build().sizeof();
            });
            lastFieldSet = INDEX_PROPERTIES;
            return this;
        }

        /**
         * Only reached when container-id was the last field; any earlier state fails the assertion
         * because hostname cannot be filled ahead of container-id.
         */
        private Builder defaultHostname()
        {
            assert lastFieldSet == INDEX_CONTAINER_ID : "Prior required field \"containerId\" is not set";
            amqpListRW.field(Builder::missingField);
            lastFieldSet = INDEX_HOSTNAME;
            return this;
        }

        /**
         * Each default method first recurses to fill lower gaps, then writes its own placeholder.
         * For example, defaultDesiredCapabilities called after containerId writes placeholders for
         * indexes 1 through 8 in ascending order.
         */
        private Builder defaultMaxFrameSize()
        {
            if (lastFieldSet < INDEX_HOSTNAME)
            {
                defaultHostname();
            }
            amqpListRW.field(Builder::missingField);
            lastFieldSet = INDEX_MAX_FRAME_SIZE;
            return this;
        }

        private Builder defaultChannelMax()
        {
            if (lastFieldSet < INDEX_MAX_FRAME_SIZE)
            {
                defaultMaxFrameSize();
            }
            amqpListRW.field(Builder::missingField);
            lastFieldSet = INDEX_CHANNEL_MAX;
            return this;
        }

        private Builder defaultIdleTimeOut()
        {
            if (lastFieldSet < INDEX_CHANNEL_MAX)
            {
                defaultChannelMax();
            }
            amqpListRW.field(Builder::missingField);
            lastFieldSet = INDEX_IDLE_TIME_OUT;
            return this;
        }

        private Builder defaultOutgoingLocales()
        {
            if (lastFieldSet < INDEX_IDLE_TIME_OUT)
            {
                defaultIdleTimeOut();
            }
            amqpListRW.field(Builder::missingField);
            lastFieldSet = INDEX_OUTGOING_LOCALES;
            return this;
        }

        private Builder defaultIncomingLocales()
        {
            if (lastFieldSet < INDEX_OUTGOING_LOCALES)
            {
                defaultOutgoingLocales();
            }
            amqpListRW.field(Builder::missingField);
            lastFieldSet = INDEX_INCOMING_LOCALES;
            return this;
        }

        private Builder defaultOfferedCapabilities()
        {
            if (lastFieldSet < INDEX_INCOMING_LOCALES)
            {
                defaultIncomingLocales();
            }
            amqpListRW.field(Builder::missingField);
            lastFieldSet = INDEX_OFFERED_CAPABILITIES;
            return this;
        }

        private Builder defaultDesiredCapabilities()
        {
            if (lastFieldSet < INDEX_OFFERED_CAPABILITIES)
            {
                defaultOfferedCapabilities();
            }
            amqpListRW.field(Builder::missingField);
            lastFieldSet = INDEX_DESIRED_CAPABILITIES;
            return this;
        }

        /**
         * Matches the visitor signature used by the list builder: it writes the single marker byte
         * at offset and reports one byte written.
         */
        private static int missingField(MutableDirectBuffer buffer, int offset, int maxLimit)
        {
            buffer.putByte(offset, MISSING_FIELD_BYTE);
            return MISSING_FIELD_BYTE_SIZE;
        }

        /**
         * Raw field writes bypass the ordering checks. They set lastFieldSet to the last index, so
         * no typed setter can follow, and build's container-id assertion passes even when no
         * container id was written.
         */
        @Override
        public Builder field(Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.field(visitor);
            lastFieldSet = INDEX_PROPERTIES;
            return this;
        }

        @Override
        public Builder fields(
            int fieldCount,
            Flyweight.Builder.Visitor visitor)
        {
            // Same effect as field: the count and visitor go straight to the list builder, and
            // typed setters are closed off afterwards.
            amqpListRW.fields(fieldCount, visitor);
            lastFieldSet = INDEX_PROPERTIES;
            return this;
        }

        @Override
        public Builder fields(
            int fieldCount,
            DirectBuffer buffer,
            int index,
            int length)
        {
            // Copies ready-encoded field bytes into the list and closes off typed setters the same
            // way.
            amqpListRW.fields(fieldCount, buffer, index, length);
            lastFieldSet = INDEX_PROPERTIES;
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Resets the ordering state so the builder can be reused, and wraps the list builder
            // at the same offset so both share one region.
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            amqpListRW.wrap(buffer, offset, maxLimit);
            return this;
        }

        @Override
        public AmqpOpenFW build()
        {
            // Only checks that some field was written. The limit comes from the list builder so
            // that super.build covers the whole encoded list.
            assert lastFieldSet >= 0 : "Required field \"containerId\" is not set";
            limit(amqpListRW.build().limit());
            return super.build();
        }
    }
}
