/*
 * Reads and writes a seven-field target list over a buffer. For reading, wrap or tryWrap lets
 * amqpListRO find the list bounds and field count, then walks the field bytes in index order. It
 * points one nested flyweight at each present field and records which fields are present in
 * bitmask, which the getters and has-methods then consult. For writing, Builder appends fields
 * through an AmqpListFW.Builder in strictly ascending index order and fills each skipped earlier
 * index with a one-byte marker, so field positions stay aligned. A reader must be wrapped before
 * any getter, length, limit or toString call.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.text.MessageFormat;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.ArrayFW;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;
import org.zenlavo.nukleus.amqp.internal.types.StringFW;

/**
 * Extends ListFW so it can be used wherever a generic list is expected, and adds typed access to
 * the seven target fields.
 */
public final class AmqpTargetListFW extends ListFW
{
    /**
     * Fields are positional, so each index is both the case taken in wrap's switch and the bit
     * number used in bitmask.
     */
    private static final int INDEX_ADDRESS = 0;
    /**
     * Computed as an int shift and then widened to long. For indices 0 to 6 this gives 1, 2, 4 and
     * so on up to 64; for example, MASK_CAPABILITIES = 1 << 6 = 64.
     */
    private static final long MASK_ADDRESS = 1 << INDEX_ADDRESS;

    private static final int INDEX_DURABLE = 1;
    private static final long MASK_DURABLE = 1 << INDEX_DURABLE;

    private static final int INDEX_EXPIRY_POLICY = 2;
    private static final long MASK_EXPIRY_POLICY = 1 << INDEX_EXPIRY_POLICY;

    private static final int INDEX_TIMEOUT = 3;
    private static final long MASK_TIMEOUT = 1 << INDEX_TIMEOUT;

    private static final int INDEX_DYNAMIC = 4;
    private static final long MASK_DYNAMIC = 1 << INDEX_DYNAMIC;

    private static final int INDEX_DYNAMIC_NODE_PROPERTIES = 5;
    private static final long MASK_DYNAMIC_NODE_PROPERTIES = 1 << INDEX_DYNAMIC_NODE_PROPERTIES;

    private static final int INDEX_CAPABILITIES = 6;
    private static final long MASK_CAPABILITIES = 1 << INDEX_CAPABILITIES;

    // Marker byte written in place of a field that is not set
    private static final byte MISSING_FIELD_BYTE = (byte) 0b0100_0000;
    /**
     * Width of the marker, so skipping an absent field moves the read offset forward by exactly
     * one byte.
     */
    private static final int MISSING_FIELD_BYTE_SIZE = 1;

    /**
     * One reusable read flyweight per field. Each is pointed again at its field's bytes whenever a
     * wrap finds that field present.
     */
    private AmqpAddressFW addressRO = new AmqpAddressFW();
    private AmqpTerminusDurabilityFW durableRO = new AmqpTerminusDurabilityFW();
    private AmqpTerminusExpiryPolicyFW expiryPolicyRO = new AmqpTerminusExpiryPolicyFW();
    private AmqpSecondsFW timeoutRO = new AmqpSecondsFW();
    private AmqpBooleanFW dynamicRO = new AmqpBooleanFW();
    /**
     * The properties map is decoded with symbol keys and general values, matching the key and
     * value flyweights passed here.
     */
    private AmqpFieldsFW<AmqpValueFW> dynamicNodePropertiesRO = new AmqpFieldsFW<>(new AmqpSymbolFW(), new AmqpValueFW());
    private AmqpArrayFW<AmqpSymbolFW> capabilitiesRO = new AmqpArrayFW<>(new AmqpSymbolFW());

    /**
     * Decodes the list header. length, fieldCount, fields and limit all delegate to it, so it must
     * be wrapped before any of them is used.
     */
    private AmqpListFW amqpListRO = new AmqpListFW();

    /**
     * Bit i is set when field i held a value rather than the marker in the last wrap. It is
     * cleared at the start of each wrap and tryWrap.
     */
    private long bitmask;

    public StringFW address()
    {
        // The assert runs only with assertions enabled. Without them, a getter for an unset field
        // reads whatever its flyweight last wrapped, so callers test the matching has-method
        // first; the same holds for every getter below.
        assert (bitmask & MASK_ADDRESS) != 0L : "Field \"address\" is not set";
        return addressRO.get();
    }

    public boolean hasAddress()
    {
        return (bitmask & MASK_ADDRESS) != 0L;
    }

    public AmqpTerminusDurability durable()
    {
        assert (bitmask & MASK_DURABLE) != 0L : "Field \"durable\" is not set";
        return durableRO.get();
    }

    public boolean hasDurable()
    {
        return (bitmask & MASK_DURABLE) != 0L;
    }

    public AmqpTerminusExpiryPolicy expiryPolicy()
    {
        assert (bitmask & MASK_EXPIRY_POLICY) != 0L : "Field \"expiryPolicy\" is not set";
        return expiryPolicyRO.get();
    }

    public boolean hasExpiryPolicy()
    {
        return (bitmask & MASK_EXPIRY_POLICY) != 0L;
    }

    public long timeout()
    {
        assert (bitmask & MASK_TIMEOUT) != 0L : "Field \"timeout\" is not set";
        return timeoutRO.get();
    }

    public boolean hasTimeout()
    {
        return (bitmask & MASK_TIMEOUT) != 0L;
    }

    /**
     * Returns the int produced by AmqpBooleanFW rather than a Java boolean.
     */
    public int dynamic()
    {
        assert (bitmask & MASK_DYNAMIC) != 0L : "Field \"dynamic\" is not set";
        return dynamicRO.get();
    }

    public boolean hasDynamic()
    {
        return (bitmask & MASK_DYNAMIC) != 0L;
    }

    /**
     * Unlike the other getters, this returns the map flyweight itself instead of a value taken
     * from it.
     */
    public AmqpFieldsFW<AmqpValueFW> dynamicNodeProperties()
    {
        assert (bitmask & MASK_DYNAMIC_NODE_PROPERTIES) != 0L : "Field \"dynamicNodeProperties\" is not set";
        return dynamicNodePropertiesRO;
    }

    public boolean hasDynamicNodeProperties()
    {
        return (bitmask & MASK_DYNAMIC_NODE_PROPERTIES) != 0L;
    }

    public ArrayFW<AmqpSymbolFW> capabilities()
    {
        assert (bitmask & MASK_CAPABILITIES) != 0L : "Field \"capabilities\" is not set";
        return capabilitiesRO.get();
    }

    public boolean hasCapabilities()
    {
        return (bitmask & MASK_CAPABILITIES) != 0L;
    }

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

    /**
     * The field bytes are exposed as their own buffer. The offsets that wrap walks, starting at 0,
     * are positions inside this buffer.
     */
    @Override
    public DirectBuffer fields()
    {
        return amqpListRO.get().fields();
    }

    @Override
    public AmqpTargetListFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The superclass and amqpListRO are wrapped at the same offset. limit() reads amqpListRO,
        // so it must be wrapped before the limit is taken and checked.
        super.wrap(buffer, offset, maxLimit);
        amqpListRO.wrap(buffer, offset, maxLimit);
        final int limit = limit();
        checkLimit(limit, maxLimit);

        // fieldLimit is the read offset inside fieldsBuffer. A present field's flyweight limit
        // becomes the next field's offset, and an absent field advances it by one byte. For
        // example, if address is absent and durable takes 2 bytes: address's marker is at 0,
        // durable is read at 1, and expiry policy is read at 3.
        int fieldCount = fieldCount();
        bitmask = 0L;
        DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;
        for (int field = 0; field < fieldCount; field++)
        {
            // Makes sure at least one byte is available before getByte reads the marker test byte.
            checkLimit(fieldLimit + 1, limit);
            switch (field)
            {
            // Every case follows the same pattern: a marker byte means the field is absent and
            // leaves its bit clear, and any other byte is decoded by that field's flyweight.
            case INDEX_ADDRESS:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    addressRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = addressRO.limit();
                    bitmask |= MASK_ADDRESS;
                }
                else
                {
                    // For an absent field, only the marker byte is skipped.
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_DURABLE:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    durableRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = durableRO.limit();
                    bitmask |= MASK_DURABLE;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_EXPIRY_POLICY:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    expiryPolicyRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = expiryPolicyRO.limit();
                    bitmask |= MASK_EXPIRY_POLICY;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_TIMEOUT:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    timeoutRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = timeoutRO.limit();
                    bitmask |= MASK_TIMEOUT;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_DYNAMIC:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    dynamicRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = dynamicRO.limit();
                    bitmask |= MASK_DYNAMIC;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_DYNAMIC_NODE_PROPERTIES:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    dynamicNodePropertiesRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = dynamicNodePropertiesRO.limit();
                    bitmask |= MASK_DYNAMIC_NODE_PROPERTIES;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_CAPABILITIES:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    capabilitiesRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = capabilitiesRO.limit();
                    bitmask |= MASK_CAPABILITIES;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            // Indices past the seven known fields are neither decoded nor stepped over, so
            // fieldLimit stays where it is.
            default:
                break;
            }
        }
        // Final check that the decoded fields did not run past the list's limit.
        checkLimit(fieldLimit, limit);

        return this;
    }

    @Override
    public AmqpTargetListFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Follows wrap step by step. Wherever wrap would call checkLimit or a nested wrap, this
        // method returns null on failure instead.
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        if (amqpListRO.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }
        final int limit = limit();
        // Same test as checkLimit(limit, maxLimit) in wrap, written as an early return.
        if (limit > maxLimit)
        {
            return null;
        }

        int fieldCount = fieldCount();
        bitmask = 0L;
        DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;
        for (int field = 0; field < fieldCount; field++)
        {
            // Same one-byte headroom test as wrap's checkLimit(fieldLimit + 1, limit).
            if (fieldLimit + 1 > limit)
            {
                return null;
            }
            switch (field)
            {
            case INDEX_ADDRESS:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    // If any single present field cannot be decoded, the whole list fails.
                    if (addressRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = addressRO.limit();
                    bitmask |= MASK_ADDRESS;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_DURABLE:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (durableRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = durableRO.limit();
                    bitmask |= MASK_DURABLE;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_EXPIRY_POLICY:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (expiryPolicyRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = expiryPolicyRO.limit();
                    bitmask |= MASK_EXPIRY_POLICY;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_TIMEOUT:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (timeoutRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = timeoutRO.limit();
                    bitmask |= MASK_TIMEOUT;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_DYNAMIC:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (dynamicRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = dynamicRO.limit();
                    bitmask |= MASK_DYNAMIC;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_DYNAMIC_NODE_PROPERTIES:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (dynamicNodePropertiesRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = dynamicNodePropertiesRO.limit();
                    bitmask |= MASK_DYNAMIC_NODE_PROPERTIES;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_CAPABILITIES:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (capabilitiesRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = capabilitiesRO.limit();
                    bitmask |= MASK_CAPABILITIES;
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
        // The fields must end within the list's limit, as in wrap's final checkLimit.
        if (fieldLimit > limit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The list ends where the header flyweight ends, which wrap checks covers all decoded
        // fields.
        return amqpListRO.limit();
    }

    @Override
    public String toString()
    {
        // Builds a MessageFormat pattern with a placeholder only for each set field. All eight
        // arguments are always passed; unset ones stay null and are never referenced. For example,
        // with address and timeout set, bitmask is 0b1001, printed as 0x0000000000000009, and the
        // pattern holds {1} and {4}.
        Object address = null;
        Object durable = null;
        Object expiryPolicy = null;
        Object timeout = null;
        Object dynamic = null;
        Object dynamicNodeProperties = null;
        Object capabilities = null;

        StringBuilder format = new StringBuilder();
        format.append("AMQP_TARGET_LIST [bitmask={0}");
        if (hasAddress())
        {
            format.append(", address={1}");
            address = address();
        }
        if (hasDurable())
        {
            format.append(", durable={2}");
            durable = durable();
        }
        if (hasExpiryPolicy())
        {
            format.append(", expiryPolicy={3}");
            expiryPolicy = expiryPolicy();
        }
        if (hasTimeout())
        {
            format.append(", timeout={4}");
            timeout = timeout();
        }
        if (hasDynamic())
        {
            format.append(", dynamic={5}");
            dynamic = dynamic();
        }
        if (hasDynamicNodeProperties())
        {
            format.append(", dynamicNodeProperties={6}");
            dynamicNodeProperties = dynamicNodeProperties();
        }
        if (hasCapabilities())
        {
            format.append(", capabilities={7}");
            capabilities = capabilities();
        }
        format.append("]");

        // The argument order must match the placeholder numbers {0} to {7} appended above.
        return MessageFormat.format(
            format.toString(),
            String.format("0x%016X", bitmask),
            address,
            durable,
            expiryPolicy,
            timeout,
            dynamic,
            dynamicNodeProperties,
            capabilities);
    }

    /**
     * Writes a target list in field-index order. Each typed setter asserts that it comes after the
     * last index written. It then pads every earlier unwritten index with a marker byte and
     * appends its own encoded value.
     */
    public static final class Builder extends ListFW.Builder<AmqpTargetListFW>
    {
        private final AmqpAddressFW.Builder addressRW = new AmqpAddressFW.Builder();
        private final AmqpTerminusDurabilityFW.Builder durableRW = new AmqpTerminusDurabilityFW.Builder();
        private final AmqpTerminusExpiryPolicyFW.Builder expiryPolicyRW = new AmqpTerminusExpiryPolicyFW.Builder();
        private final AmqpSecondsFW.Builder timeoutRW = new AmqpSecondsFW.Builder();
        private final AmqpBooleanFW.Builder dynamicRW = new AmqpBooleanFW.Builder();
        private final AmqpFieldsFW.Builder<AmqpValueFW, AmqpValueFW.Builder> dynamicNodePropertiesRW =
            new AmqpFieldsFW.Builder<>(new AmqpSymbolFW(), new AmqpValueFW(), new AmqpSymbolFW.Builder(), new AmqpValueFW.Builder());
        private final AmqpArrayFW.Builder<AmqpSymbolFW.Builder, AmqpSymbolFW> capabilitiesRW =
            new AmqpArrayFW.Builder<>(new AmqpSymbolFW.Builder(), new AmqpSymbolFW());

        /**
         * Highest field index written so far. It starts at -1 and is reset by wrap. It is set to
         * INDEX_CAPABILITIES by any raw field or fields call, which shuts out the typed setters.
         */
        private int lastFieldSet;

        /**
         * Collects the encoded header and fields. Its build supplies the limit that build()
         * records.
         */
        private final AmqpListFW.Builder amqpListRW = new AmqpListFW.Builder();

        public Builder()
        {
            super(new AmqpTargetListFW());
            lastFieldSet = -1;
        }

        public AmqpTargetListFW.Builder address(
            StringFW value)
        {
            // Address is index 0, so there is nothing before it to pad. The assert only rejects a
            // second address, or one set after a later field.
            assert lastFieldSet < INDEX_ADDRESS : "Field \"address\" cannot be set out of order";
            // The value is written through a visitor that gets this field's buffer, offset and max
            // limit and returns the number of bytes it encoded.
            amqpListRW.field((b, o, m) -> addressRW
                .wrap(b, o, m)
                .set(value)
                .build()
                .sizeof()
            );
            lastFieldSet = INDEX_ADDRESS;
            return this;
        }

        public AmqpTargetListFW.Builder durable(
            AmqpTerminusDurabilityFW value)
        {
            // Because asserts may be disabled, out-of-order calls are caught only in runs with
            // assertions enabled.
            assert lastFieldSet < INDEX_DURABLE : "Field \"durable\" cannot be set out of order";
            // If address was never written, a marker fills index 0 so that durable lands at index
            // 1.
            if (lastFieldSet < INDEX_ADDRESS)
            {
                defaultAddress();
            }
            amqpListRW.field((b, o, m) -> durableRW
                .wrap(b, o, m)
                .set(value)
                .build()
                .sizeof()
            );
            lastFieldSet = INDEX_DURABLE;
            return this;
        }

        /**
         * Same as the flyweight overload, but encodes the enum constant directly.
         */
        public AmqpTargetListFW.Builder durable(
            AmqpTerminusDurability value)
        {
            assert lastFieldSet < INDEX_DURABLE : "Field \"durable\" cannot be set out of order";
            if (lastFieldSet < INDEX_ADDRESS)
            {
                defaultAddress();
            }
            amqpListRW.field((b, o, m) -> durableRW
                .wrap(b, o, m)
                .set(value)
                .build()
                .sizeof()
            );
            lastFieldSet = INDEX_DURABLE;
            return this;
        }

        public AmqpTargetListFW.Builder expiryPolicy(
            AmqpTerminusExpiryPolicyFW value)
        {
            assert lastFieldSet < INDEX_EXPIRY_POLICY : "Field \"expiryPolicy\" cannot be set out of order";
            // defaultDurable also pads index 0 if needed, so calling expiryPolicy first writes two
            // markers before the value.
            if (lastFieldSet < INDEX_DURABLE)
            {
                defaultDurable();
            }
            amqpListRW.field((b, o, m) -> expiryPolicyRW
                .wrap(b, o, m)
                .set(value)
                .build()
                .sizeof()
            );
            lastFieldSet = INDEX_EXPIRY_POLICY;
            return this;
        }

        public AmqpTargetListFW.Builder expiryPolicy(
            AmqpTerminusExpiryPolicy value)
        {
            assert lastFieldSet < INDEX_EXPIRY_POLICY : "Field \"expiryPolicy\" cannot be set out of order";
            if (lastFieldSet < INDEX_DURABLE)
            {
                defaultDurable();
            }
            amqpListRW.field((b, o, m) -> expiryPolicyRW
                .wrap(b, o, m)
                .set(value)
                .build()
                .sizeof()
            );
            lastFieldSet = INDEX_EXPIRY_POLICY;
            return this;
        }

        public AmqpTargetListFW.Builder timeout(
            long value)
        {
            assert lastFieldSet < INDEX_TIMEOUT : "Field \"timeout\" cannot be set out of order";
            // Example: timeout as the first call, with lastFieldSet at -1. defaultExpiryPolicy
            // calls defaultDurable, which calls defaultAddress, and they write markers at 0, 1 and
            // 2. The timeout then goes at index 3 and lastFieldSet becomes 3.
            if (lastFieldSet < INDEX_EXPIRY_POLICY)
            {
                defaultExpiryPolicy();
            }
            amqpListRW.field((b, o, m) -> timeoutRW
                .wrap(b, o, m)
                .set(value)
                .build()
                .sizeof()
            );
            lastFieldSet = INDEX_TIMEOUT;
            return this;
        }

        public AmqpTargetListFW.Builder dynamic(
            int value)
        {
            assert lastFieldSet < INDEX_DYNAMIC : "Field \"dynamic\" cannot be set out of order";
            // Pads indices 0 to 3 as needed, so dynamic always sits at index 4.
            if (lastFieldSet < INDEX_TIMEOUT)
            {
                defaultTimeout();
            }
            amqpListRW.field((b, o, m) -> dynamicRW
                .wrap(b, o, m)
                .set(value)
                .build()
                .sizeof()
            );
            lastFieldSet = INDEX_DYNAMIC;
            return this;
        }

        public AmqpTargetListFW.Builder dynamicNodeProperties(
            AmqpFieldsFW<AmqpValueFW> value)
        {
            assert lastFieldSet < INDEX_DYNAMIC_NODE_PROPERTIES : "Field \"dynamicNodeProperties\" cannot be set out of order";
            if (lastFieldSet < INDEX_DYNAMIC)
            {
                defaultDynamic();
            }
            amqpListRW.field((b, o, m) ->
            {
                // Copies the source map by passing its entries region, from 0 to the full capacity
                // of value.entries(), together with value's field count, instead of adding entries
                // one by one.
                final AmqpFieldsFW.Builder<AmqpValueFW, AmqpValueFW.Builder> dynamicNodeProperties = dynamicNodePropertiesRW.wrap(b, o, m);
                dynamicNodeProperties.entries(value.entries(), 0, value.entries().capacity(), value.fieldCount());
                return dynamicNodeProperties.build().sizeof();
            });
            lastFieldSet = INDEX_DYNAMIC_NODE_PROPERTIES;
            return this;
        }

        public AmqpTargetListFW.Builder capabilities(
            ArrayFW<AmqpSymbolFW> value)
        {
            assert lastFieldSet < INDEX_CAPABILITIES : "Field \"capabilities\" cannot be set out of order";
            // Setting capabilities alone writes six markers, for indices 0 to 5, before the array.
            if (lastFieldSet < INDEX_DYNAMIC_NODE_PROPERTIES)
            {
                defaultDynamicNodeProperties();
            }
            // Copies the source array's item bytes over their full capacity, along with its field
            // count and maxLength.
            amqpListRW.field((b, o, m) -> capabilitiesRW
                .wrap(b, o, m)
                .items(value.items(), 0, value.items().capacity(), value.fieldCount(), value.maxLength())
                .build()
                .sizeof()
            );
            lastFieldSet = INDEX_CAPABILITIES;
            return this;
        }

        /**
         * The pad helpers form a chain. Each first pads any earlier index still unwritten, then
         * writes one marker and advances lastFieldSet, so padding always runs without gaps from
         * the last written field.
         */
        private AmqpTargetListFW.Builder defaultAddress()
        {
            amqpListRW.field(AmqpTargetListFW.Builder::missingField);
            lastFieldSet = INDEX_ADDRESS;
            return this;
        }

        private AmqpTargetListFW.Builder defaultDurable()
        {
            if (lastFieldSet < INDEX_ADDRESS)
            {
                defaultAddress();
            }
            amqpListRW.field(AmqpTargetListFW.Builder::missingField);
            lastFieldSet = INDEX_DURABLE;
            return this;
        }

        private AmqpTargetListFW.Builder defaultExpiryPolicy()
        {
            if (lastFieldSet < INDEX_DURABLE)
            {
                defaultDurable();
            }
            amqpListRW.field(AmqpTargetListFW.Builder::missingField);
            lastFieldSet = INDEX_EXPIRY_POLICY;
            return this;
        }

        private AmqpTargetListFW.Builder defaultTimeout()
        {
            if (lastFieldSet < INDEX_EXPIRY_POLICY)
            {
                defaultExpiryPolicy();
            }
            amqpListRW.field(AmqpTargetListFW.Builder::missingField);
            lastFieldSet = INDEX_TIMEOUT;
            return this;
        }

        private AmqpTargetListFW.Builder defaultDynamic()
        {
            if (lastFieldSet < INDEX_TIMEOUT)
            {
                defaultTimeout();
            }
            amqpListRW.field(AmqpTargetListFW.Builder::missingField);
            lastFieldSet = INDEX_DYNAMIC;
            return this;
        }

        private AmqpTargetListFW.Builder defaultDynamicNodeProperties()
        {
            if (lastFieldSet < INDEX_DYNAMIC)
            {
                defaultDynamic();
            }
            amqpListRW.field(AmqpTargetListFW.Builder::missingField);
            lastFieldSet = INDEX_DYNAMIC_NODE_PROPERTIES;
            return this;
        }

        /**
         * Has the visitor shape (buffer, offset, maxLimit) returning a size, so it can be passed
         * as a method reference. It writes the one byte that wrap later reads as an absent field.
         */
        private static int missingField(MutableDirectBuffer buffer, int offset, int maxLimit)
        {
            buffer.putByte(offset, MISSING_FIELD_BYTE);
            return MISSING_FIELD_BYTE_SIZE;
        }

        /**
         * Raw field writes skip the typed ordering. lastFieldSet jumps to the last index, so any
         * later typed setter fails its order assertion; the two fields overloads below do the
         * same.
         */
        @Override
        public Builder field(
            Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.field(visitor);
            lastFieldSet = INDEX_CAPABILITIES;
            return this;
        }

        @Override
        public Builder fields(
            int fieldCount,
            Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.fields(fieldCount, visitor);
            lastFieldSet = INDEX_CAPABILITIES;
            return this;
        }

        @Override
        public Builder fields(
            int fieldCount,
            DirectBuffer buffer,
            int index,
            int length)
        {
            amqpListRW.fields(fieldCount, buffer, index, length);
            lastFieldSet = INDEX_CAPABILITIES;
            return this;
        }

        @Override
        public AmqpTargetListFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            // Resetting lastFieldSet lets a builder be reused for a new list. Without it, the
            // order assertions would reject the first setter of the next list.
            this.lastFieldSet = -1;
            // The list builder writes at the same offset, so the header and fields fill this
            // builder's region.
            amqpListRW.wrap(buffer, offset, maxLimit);
            return this;
        }

        @Override
        public AmqpTargetListFW build()
        {
            // The list builder's limit must be recorded here before super.build() produces the
            // flyweight.
            limit(amqpListRW.build().limit());
            return super.build();
        }
    }
}
