/*
 * Reads and writes an eleven-position list in which each field is either an encoded value or a
 * single marker byte that means the field is absent. Decoding first wraps a shared list flyweight
 * to read the header. It then walks the fields buffer in position order, wrapping one reusable
 * per-field flyweight for each present field and recording that field's presence in a bitmask. The
 * hasX and accessor methods both read that bitmask. The nested Builder appends fields in strictly
 * ascending position order through a list builder and pads any skipped earlier positions with
 * marker bytes. Its build copies the list builder's limit into the result.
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
 * A wrapped instance is a view over the caller's buffer, and its per-field flyweights are
 * rewrapped on every wrap. Accessors that hand back one of those flyweights therefore return the
 * same object each time, and the next wrap repoints it.
 */
public final class AmqpSourceListFW extends ListFW
{
    /**
     * Each INDEX_ constant is a field's position in the list, and each MASK_ constant is the
     * matching bit in bitmask. For example, INDEX_TIMEOUT 3 gives MASK_TIMEOUT = 1L << 3 = 0x8.
     * The positions must stay contiguous and ordered, because wrap's switch and the Builder's
     * ordering asserts both compare against them.
     */
    private static final int INDEX_ADDRESS = 0;
    private static final long MASK_ADDRESS = 1L << INDEX_ADDRESS;
    private static final int INDEX_DURABLE = 1;
    private static final long MASK_DURABLE = 1L << INDEX_DURABLE;
    private static final int INDEX_EXPIRY_POLICY = 2;
    private static final long MASK_EXPIRY_POLICY = 1L << INDEX_EXPIRY_POLICY;
    private static final int INDEX_TIMEOUT = 3;
    private static final long MASK_TIMEOUT = 1L << INDEX_TIMEOUT;
    private static final int INDEX_DYNAMIC = 4;
    private static final long MASK_DYNAMIC = 1L << INDEX_DYNAMIC;
    private static final int INDEX_DYNAMIC_NODE_PROPERTIES = 5;
    private static final long MASK_DYNAMIC_NODE_PROPERTIES = 1L << INDEX_DYNAMIC_NODE_PROPERTIES;
    private static final int INDEX_DISTRIBUTION_MODE = 6;
    private static final long MASK_DISTRIBUTION_MODE = 1L << INDEX_DISTRIBUTION_MODE;
    private static final int INDEX_FILTER = 7;
    private static final long MASK_FILTER = 1L << INDEX_FILTER;
    private static final int INDEX_DEFAULT_OUTCOME = 8;
    private static final long MASK_DEFAULT_OUTCOME = 1L << INDEX_DEFAULT_OUTCOME;
    private static final int INDEX_OUTCOMES = 9;
    private static final long MASK_OUTCOMES = 1L << INDEX_OUTCOMES;
    private static final int INDEX_CAPABILITIES = 10;
    private static final long MASK_CAPABILITIES = 1L << INDEX_CAPABILITIES;

    /**
     * Byte that stands in for an absent field at its position. wrap compares the first byte of
     * each field against it, and the Builder writes it for positions that were skipped.
     */
    private static final byte MISSING_FIELD_BYTE = (byte) 0x40;
    /**
     * An absent field occupies exactly this many bytes. Decoding therefore advances fieldLimit by
     * one to step past it, and missingField reports this size back to the list builder.
     */
    private static final int MISSING_FIELD_BYTE_SIZE = 1;

    /**
     * One reusable flyweight per position. Each is rewrapped at its field's offset inside the
     * fields buffer whenever that field is present, and is left untouched when the field is
     * absent.
     */
    private AmqpAddressFW addressRO = new AmqpAddressFW();
    private AmqpTerminusDurabilityFW durableRO = new AmqpTerminusDurabilityFW();
    private AmqpTerminusExpiryPolicyFW expiryPolicyRO = new AmqpTerminusExpiryPolicyFW();
    private AmqpSecondsFW timeoutRO = new AmqpSecondsFW();
    private AmqpBooleanFW dynamicRO = new AmqpBooleanFW();
    private AmqpFieldsFW<AmqpValueFW> dynamicNodePropertiesRO =
        new AmqpFieldsFW<>(new AmqpSymbolFW(), new AmqpValueFW());
    private AmqpStandardDistributionModeFW distributionModeRO = new AmqpStandardDistributionModeFW();
    private AmqpMapFW<AmqpSymbolFW, AmqpSymbolFW> filterRO =
        new AmqpMapFW<>(new AmqpSymbolFW(), new AmqpSymbolFW());
    private AmqpOutcomeFW defaultOutcomeRO = new AmqpOutcomeFW();
    private AmqpArrayFW<AmqpSymbolFW> outcomesRO = new AmqpArrayFW<>(new AmqpSymbolFW());
    private AmqpArrayFW<AmqpSymbolFW> capabilitiesRO = new AmqpArrayFW<>(new AmqpSymbolFW());
    /**
     * Decodes the list header. length, fieldCount, fields and limit all delegate to it, so it has
     * to be wrapped before any of them is called.
     */
    private AmqpListFW amqpListRO = new AmqpListFW();

    /**
     * Bit i is set when position i was present in the last wrap. It is cleared to zero at the
     * start of both wrap and tryWrap, so bits from an earlier buffer do not carry over.
     */
    private long bitmask;

    public StringFW address()
    {
        // The assert runs only when assertions are enabled. Without it, the accessor reads
        // whatever addressRO last wrapped, so callers should test hasAddress first.
        assert (bitmask & MASK_ADDRESS) != 0 : "Field \"address\" is not set";
        return addressRO.get();
    }

    public boolean hasAddress()
    {
        return (bitmask & MASK_ADDRESS) != 0;
    }

    public AmqpTerminusDurability durable()
    {
        assert (bitmask & MASK_DURABLE) != 0 : "Field \"durable\" is not set";
        return durableRO.get();
    }

    public boolean hasDurable()
    {
        return (bitmask & MASK_DURABLE) != 0;
    }

    public AmqpTerminusExpiryPolicy expiryPolicy()
    {
        assert (bitmask & MASK_EXPIRY_POLICY) != 0 : "Field \"expiryPolicy\" is not set";
        return expiryPolicyRO.get();
    }

    public boolean hasExpiryPolicy()
    {
        return (bitmask & MASK_EXPIRY_POLICY) != 0;
    }

    /**
     * Same guard pattern as the other accessors. The timeout value is returned as a long taken
     * from timeoutRO.get().
     */
    public long timeout()
    {
        assert (bitmask & MASK_TIMEOUT) != 0 : "Field \"timeout\" is not set";
        return timeoutRO.get();
    }

    public boolean hasTimeout()
    {
        return (bitmask & MASK_TIMEOUT) != 0;
    }

    /**
     * The field is exposed as an int, exactly as dynamicRO.get yields it, so callers cannot use it
     * directly as a Java boolean.
     */
    public int dynamic()
    {
        assert (bitmask & MASK_DYNAMIC) != 0 : "Field \"dynamic\" is not set";
        return dynamicRO.get();
    }

    public boolean hasDynamic()
    {
        return (bitmask & MASK_DYNAMIC) != 0;
    }

    /**
     * Unlike most accessors, this returns the reusable flyweight itself rather than a get()
     * result.
     */
    public AmqpFieldsFW<AmqpValueFW> dynamicNodeProperties()
    {
        assert (bitmask & MASK_DYNAMIC_NODE_PROPERTIES) != 0 : "Field \"dynamicNodeProperties\" is not set";
        return dynamicNodePropertiesRO;
    }

    public boolean hasDynamicNodeProperties()
    {
        return (bitmask & MASK_DYNAMIC_NODE_PROPERTIES) != 0;
    }

    public AmqpStandardDistributionMode distributionMode()
    {
        assert (bitmask & MASK_DISTRIBUTION_MODE) != 0 : "Field \"distributionMode\" is not set";
        return distributionModeRO.get();
    }

    public boolean hasDistributionMode()
    {
        return (bitmask & MASK_DISTRIBUTION_MODE) != 0;
    }

    /**
     * The declared return type is the generic MapFW, so callers see only the map interface and not
     * filterRO's own type.
     */
    public MapFW<AmqpSymbolFW, AmqpSymbolFW> filter()
    {
        assert (bitmask & MASK_FILTER) != 0 : "Field \"filter\" is not set";
        return filterRO.get();
    }

    public boolean hasFilter()
    {
        return (bitmask & MASK_FILTER) != 0;
    }

    /**
     * Also returns the reused flyweight itself. It reflects the most recent wrap, not the one in
     * effect when it was obtained.
     */
    public AmqpOutcomeFW defaultOutcome()
    {
        assert (bitmask & MASK_DEFAULT_OUTCOME) != 0 : "Field \"defaultOutcome\" is not set";
        return defaultOutcomeRO;
    }

    public boolean hasDefaultOutcome()
    {
        return (bitmask & MASK_DEFAULT_OUTCOME) != 0;
    }

    /**
     * outcomes and capabilities each use their own array flyweight, so both can be held side by
     * side from the same wrap.
     */
    public ArrayFW<AmqpSymbolFW> outcomes()
    {
        assert (bitmask & MASK_OUTCOMES) != 0 : "Field \"outcomes\" is not set";
        return outcomesRO.get();
    }

    public boolean hasOutcomes()
    {
        return (bitmask & MASK_OUTCOMES) != 0;
    }

    public ArrayFW<AmqpSymbolFW> capabilities()
    {
        assert (bitmask & MASK_CAPABILITIES) != 0 : "Field \"capabilities\" is not set";
        return capabilitiesRO.get();
    }

    public boolean hasCapabilities()
    {
        return (bitmask & MASK_CAPABILITIES) != 0;
    }

    // Flyweight methods
    @Override
    public int length()
    {
        // Delegates to the header flyweight's decoded list, so the reported length is the list's
        // own encoded length and is not computed from the fields walked in wrap.
        return amqpListRO.get().length();
    }


    @Override
    public int fieldCount()
    {
        // Number of positions the encoded list declares. It can be fewer than eleven when trailing
        // fields were left out, in which case those higher positions simply stay unset in bitmask.
        return amqpListRO.get().fieldCount();
    }

    @Override
    public DirectBuffer fields()
    {
        // Buffer view of the encoded field bytes. The offsets used in wrap's walk are relative to
        // this view and start at zero.
        return amqpListRO.get().fields();
    }

    @Override
    public AmqpSourceListFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // super.wrap records the buffer and offset for the base flyweight. amqpListRO then decodes
        // the header that limit, fieldCount and fields all read, so this call must come before
        // them.
        super.wrap(buffer, offset, maxLimit);
        amqpListRO.wrap(buffer, offset, maxLimit);

        // limit comes from amqpListRO, so it is valid only after the header wrap above.
        final int limit = limit();
        checkLimit(limit, maxLimit);

        final int fieldCount = fieldCount();
        // Reset before the walk so that only fields present in this buffer end up marked.
        bitmask = 0;

        final DirectBuffer fieldsBuffer = fields();
        // fieldLimit is the running offset, inside fieldsBuffer, of the next field. Example: if
        // address encodes in 5 bytes and durable is a marker, fieldLimit goes from 0 to 5 after
        // address, then to 6 after durable.
        int fieldLimit = 0;
        for (int field = 0; field < fieldCount; field++)
        {
            // Checks that the first byte of the next field is within the list's limit before
            // getByte inspects it.
            checkLimit(fieldLimit + 1, limit);
            switch (field)
            {
            // Every case has the same shape. A non-marker first byte means the field is present:
            // its flyweight is wrapped at fieldLimit, fieldLimit jumps to that flyweight's limit,
            // and the field's bit is set. A marker byte only advances past itself.
            case INDEX_ADDRESS:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    addressRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = addressRO.limit();
                    bitmask |= MASK_ADDRESS;
                }
                else
                {
                    fieldLimit++;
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
                    fieldLimit++;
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
                    fieldLimit++;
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
                    fieldLimit++;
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
                    fieldLimit++;
                }
                break;
            case INDEX_DYNAMIC_NODE_PROPERTIES:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    // Present node properties are wrapped as a fields map whose keys are symbols
                    // and whose values are generic values, as set up on the
                    // dynamicNodePropertiesRO field.
                    dynamicNodePropertiesRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = dynamicNodePropertiesRO.limit();
                    bitmask |= MASK_DYNAMIC_NODE_PROPERTIES;
                }
                else
                {
                    fieldLimit++;
                }
                break;
            case INDEX_DISTRIBUTION_MODE:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    distributionModeRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = distributionModeRO.limit();
                    bitmask |= MASK_DISTRIBUTION_MODE;
                }
                else
                {
                    fieldLimit++;
                }
                break;
            case INDEX_FILTER:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    filterRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = filterRO.limit();
                    bitmask |= MASK_FILTER;
                }
                else
                {
                    fieldLimit++;
                }
                break;
            case INDEX_DEFAULT_OUTCOME:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    // defaultOutcomeRO is wrapped the same way as every other field, and the
                    // accessor later returns it without calling get().
                    defaultOutcomeRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = defaultOutcomeRO.limit();
                    bitmask |= MASK_DEFAULT_OUTCOME;
                }
                else
                {
                    fieldLimit++;
                }
                break;
            case INDEX_OUTCOMES:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    outcomesRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = outcomesRO.limit();
                    bitmask |= MASK_OUTCOMES;
                }
                else
                {
                    fieldLimit++;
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
                    fieldLimit++;
                }
                break;
            // Positions past capabilities fall through to this branch. They set no bit and leave
            // fieldLimit where it is.
            default:
                break;
            }
        }
        // Final bound check after the walk, comparing the offset reached against the list's limit.
        checkLimit(fieldLimit, limit);
        return this;
    }

    /**
     * Walks the list the same way as wrap, but each place where wrap calls checkLimit, and each
     * failed per-field tryWrap, returns null instead. A null returned mid-walk leaves bitmask
     * holding the fields decoded so far, so the instance should not be read after a null.
     */
    @Override
    public AmqpSourceListFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        // Both the base wrap and the header wrap must succeed, because the header supplies the
        // limit and fieldCount used below.
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        if (amqpListRO.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        final int limit = limit();
        // Rejects a list whose decoded end runs past the maxLimit the caller allows.
        if (limit > maxLimit)
        {
            return null;
        }

        final int fieldCount = fieldCount();
        // Cleared here for the same reason as in wrap: presence bits must describe only this
        // buffer.
        bitmask = 0;

        final DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;
        for (int field = 0; field < fieldCount; field++)
        {
            // The same one-byte availability test that wrap performs through checkLimit.
            if (fieldLimit + MISSING_FIELD_BYTE_SIZE > limit)
            {
                return null;
            }
            switch (field)
            {
            case INDEX_ADDRESS:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    // If a present field fails to decode, the whole list fails, even though
                    // earlier fields may already have set their bits.
                    if (addressRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = addressRO.limit();
                    bitmask |= MASK_ADDRESS;
                }
                else
                {
                    fieldLimit++;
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
                    fieldLimit++;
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
                    fieldLimit++;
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
                    fieldLimit++;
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
                    fieldLimit++;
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
                    fieldLimit++;
                }
                break;
            case INDEX_DISTRIBUTION_MODE:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (distributionModeRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = distributionModeRO.limit();
                    bitmask |= MASK_DISTRIBUTION_MODE;
                }
                else
                {
                    fieldLimit++;
                }
                break;
            case INDEX_FILTER:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (filterRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = filterRO.limit();
                    bitmask |= MASK_FILTER;
                }
                else
                {
                    fieldLimit++;
                }
                break;
            case INDEX_DEFAULT_OUTCOME:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (defaultOutcomeRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = defaultOutcomeRO.limit();
                    bitmask |= MASK_DEFAULT_OUTCOME;
                }
                else
                {
                    fieldLimit++;
                }
                break;
            case INDEX_OUTCOMES:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (outcomesRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = outcomesRO.limit();
                    bitmask |= MASK_OUTCOMES;
                }
                else
                {
                    fieldLimit++;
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
                    fieldLimit++;
                }
                break;
            default:
                break;
            }
        }
        // Rejects the list when the walk ended past the list's limit.
        if (fieldLimit > limit)
        {
            return null;
        }

        return this;
    }

    @Override
    public int limit()
    {
        // The list's end comes from the header flyweight, not from the last field walked.
        return amqpListRO.limit();
    }

    @Override
    public String toString()
    {
        // Each placeholder object stays null unless its field is present. Because a field's index
        // is appended to the pattern only when the field is present, absent fields print nothing.
        Object address = null;
        Object durable = null;
        Object expiryPolicy = null;
        Object timeout = null;
        Object dynamic = null;
        Object dynamicNodeProperties = null;
        Object distributionMode = null;
        Object filter = null;
        Object defaultOutcome = null;
        Object outcomes = null;
        Object capabilities = null;

        StringBuilder format = new StringBuilder();
        // Index {0} is always the bitmask, and the other indices are fixed per field, from address
        // {1} through capabilities {11}. The argument order passed to MessageFormat.format below
        // must match them.
        format.append("AMQP_SOURCE_LIST [bitmask={0}");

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
        if (hasDistributionMode())
        {
            format.append(", distributionMode={7}");
            distributionMode = distributionMode();
        }
        if (hasFilter())
        {
            format.append(", filter={8}");
            filter = filter();
        }
        if (hasDefaultOutcome())
        {
            format.append(", defaultOutcome={9}");
            defaultOutcome = defaultOutcome();
        }
        if (hasOutcomes())
        {
            format.append(", outcomes={10}");
            outcomes = outcomes();
        }
        if (hasCapabilities())
        {
            format.append(", capabilities={11}");
            capabilities = capabilities();
        }
        format.append("]");

        // Example: with only address and timeout present, bitmask is 0x9 and prints as
        // 0x0000000000000009, followed by the address and timeout entries.
        return MessageFormat.format(format.toString(),
                                    String.format("0x%016X", bitmask),
                                    address,
                                    durable,
                                    expiryPolicy,
                                    timeout,
                                    dynamic,
                                    dynamicNodeProperties,
                                    distributionMode,
                                    filter,
                                    defaultOutcome,
                                    outcomes,
                                    capabilities);
    }

    /**
     * Fields must be set in ascending position order. Each setter first pads any skipped earlier
     * positions with marker bytes, then appends its own field, so one field is appended for every
     * position up to the highest one set.
     */
    public static final class Builder extends ListFW.Builder<AmqpSourceListFW>
    {
        /**
         * Reusable writers, one per position. Each is wrapped at whatever offset the list builder
         * hands to that field's visitor.
         */
        private final AmqpAddressFW.Builder addressRW = new AmqpAddressFW.Builder();
        private final AmqpTerminusDurabilityFW.Builder durableRW = new AmqpTerminusDurabilityFW.Builder();
        private final AmqpTerminusExpiryPolicyFW.Builder expiryPolicyRW = new AmqpTerminusExpiryPolicyFW.Builder();
        private final AmqpSecondsFW.Builder timeoutRW = new AmqpSecondsFW.Builder();
        private final AmqpBooleanFW.Builder dynamicRW = new AmqpBooleanFW.Builder();
        private final AmqpFieldsFW.Builder<AmqpValueFW, AmqpValueFW.Builder> dynamicNodePropertiesRW =
                new AmqpFieldsFW.Builder<>(new AmqpSymbolFW(), new AmqpValueFW(), new AmqpSymbolFW.Builder(), new AmqpValueFW.Builder());
        private final AmqpStandardDistributionModeFW.Builder distributionModeRW = new AmqpStandardDistributionModeFW.Builder();
        private final AmqpMapFW.Builder<AmqpSymbolFW, AmqpSymbolFW, AmqpSymbolFW.Builder, AmqpSymbolFW.Builder> filterRW =
                new AmqpMapFW.Builder<>(new AmqpSymbolFW(), new AmqpSymbolFW(), new AmqpSymbolFW.Builder(), new AmqpSymbolFW.Builder());
        private final AmqpOutcomeFW.Builder defaultOutcomeRW = new AmqpOutcomeFW.Builder();
        private final AmqpArrayFW.Builder<AmqpSymbolFW.Builder, AmqpSymbolFW> outcomesRW =
            new AmqpArrayFW.Builder<>(new AmqpSymbolFW.Builder(), new AmqpSymbolFW());
        private final AmqpArrayFW.Builder<AmqpSymbolFW.Builder, AmqpSymbolFW> capabilitiesRW =
            new AmqpArrayFW.Builder<>(new AmqpSymbolFW.Builder(), new AmqpSymbolFW());

        /**
         * Position of the last field appended, or -1 before any has been appended. It drives both
         * the ordering asserts and how far back the default padding chain reaches.
         */
        private int lastFieldSet = -1;

        /**
         * Writes the list header and field bytes. Every setter appends through it rather than
         * writing to the buffer directly.
         */
        private final AmqpListFW.Builder amqpListRW = new AmqpListFW.Builder();

        public Builder()
        {
            // Gives the base builder its own AmqpSourceListFW instance to build into.
            super(new AmqpSourceListFW());
        }

        public AmqpSourceListFW.Builder address(StringFW value)
        {
            // address is position zero, so it needs no padding. The assert only rejects setting it
            // twice or setting it after a later field.
            assert lastFieldSet < INDEX_ADDRESS : "Field \"address\" cannot be set out of order";
            // The visitor encodes the value at the offset it receives and returns the encoded
            // size, which tells the list builder how far the field extends.
            amqpListRW.field((b, o, m) -> addressRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_ADDRESS;
            return this;
        }

        public AmqpSourceListFW.Builder durable(AmqpTerminusDurabilityFW value)
        {
            assert lastFieldSet < INDEX_DURABLE : "Field \"durable\" cannot be set out of order";
            // Pads position zero with a marker when address was never set, so that durable lands
            // at position one.
            if (lastFieldSet < INDEX_ADDRESS)
            {
                defaultAddress();
            }
            amqpListRW.field((b, o, m) -> durableRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_DURABLE;
            return this;
        }

        /**
         * Overload that takes the enum value instead of a flyweight. Ordering and padding work
         * exactly as in the flyweight version.
         */
        public AmqpSourceListFW.Builder durable(AmqpTerminusDurability value)
        {
            assert lastFieldSet < INDEX_DURABLE : "Field \"durable\" cannot be set out of order";
            if (lastFieldSet < INDEX_ADDRESS)
            {
                defaultAddress();
            }
            amqpListRW.field((b, o, m) -> durableRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_DURABLE;
            return this;
        }

        public AmqpSourceListFW.Builder expiryPolicy(AmqpTerminusExpiryPolicyFW value)
        {
            assert lastFieldSet < INDEX_EXPIRY_POLICY : "Field \"expiryPolicy\" cannot be set out of order";
            // Padding delegates to defaultDurable, which itself pads address if needed, so any gap
            // below this position is filled in order.
            if (lastFieldSet < INDEX_DURABLE)
            {
                defaultDurable();
            }
            amqpListRW.field((b, o, m) -> expiryPolicyRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_EXPIRY_POLICY;
            return this;
        }

        public AmqpSourceListFW.Builder expiryPolicy(AmqpTerminusExpiryPolicy value)
        {
            assert lastFieldSet < INDEX_EXPIRY_POLICY : "Field \"expiryPolicy\" cannot be set out of order";
            if (lastFieldSet < INDEX_DURABLE)
            {
                defaultDurable();
            }
            amqpListRW.field((b, o, m) -> expiryPolicyRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_EXPIRY_POLICY;
            return this;
        }

        /**
         * Example: calling timeout first on a fresh builder runs defaultExpiryPolicy, which
         * recurses down to defaultAddress. That writes three marker bytes, for positions 0, 1 and
         * 2, before the timeout value, and leaves lastFieldSet at 3.
         */
        public AmqpSourceListFW.Builder timeout(long value)
        {
            assert lastFieldSet < INDEX_TIMEOUT : "Field \"timeout\" cannot be set out of order";
            if (lastFieldSet < INDEX_EXPIRY_POLICY)
            {
                defaultExpiryPolicy();
            }
            amqpListRW.field((b, o, m) -> timeoutRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_TIMEOUT;
            return this;
        }

        public AmqpSourceListFW.Builder dynamic(int value)
        {
            assert lastFieldSet < INDEX_DYNAMIC : "Field \"dynamic\" cannot be set out of order";
            if (lastFieldSet < INDEX_TIMEOUT)
            {
                defaultTimeout();
            }
            amqpListRW.field((b, o, m) -> dynamicRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_DYNAMIC;
            return this;
        }

        public AmqpSourceListFW.Builder dynamicNodeProperties(AmqpFieldsFW<AmqpValueFW> value)
        {
            assert lastFieldSet < INDEX_DYNAMIC_NODE_PROPERTIES : "Field \"dynamicNodeProperties\" cannot be set out of order";
            if (lastFieldSet < INDEX_DYNAMIC)
            {
                defaultDynamic();
            }
            amqpListRW.field((b, o, m) ->
            {
                AmqpFieldsFW.Builder<AmqpValueFW, AmqpValueFW.Builder> dynamicNodeProperties =
                        dynamicNodePropertiesRW.wrap(b, o, m);
                // Copies the source's encoded entries as raw bytes, from 0 up to the entries
                // buffer's capacity, together with its field count, rather than re-encoding each
                // pair.
                dynamicNodeProperties.entries(value.entries(), 0, value.entries().capacity(), value.fieldCount());
                return dynamicNodeProperties.build().sizeof();
            });
            lastFieldSet = INDEX_DYNAMIC_NODE_PROPERTIES;
            return this;
        }

        public AmqpSourceListFW.Builder distributionMode(AmqpStandardDistributionModeFW value)
        {
            assert lastFieldSet < INDEX_DISTRIBUTION_MODE : "Field \"distributionMode\" cannot be set out of order";
            if (lastFieldSet < INDEX_DYNAMIC_NODE_PROPERTIES)
            {
                defaultDynamicNodeProperties();
            }
            amqpListRW.field((b, o, m) -> distributionModeRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_DISTRIBUTION_MODE;
            return this;
        }

        public AmqpSourceListFW.Builder distributionMode(AmqpStandardDistributionMode value)
        {
            assert lastFieldSet < INDEX_DISTRIBUTION_MODE : "Field \"distributionMode\" cannot be set out of order";
            if (lastFieldSet < INDEX_DYNAMIC_NODE_PROPERTIES)
            {
                defaultDynamicNodeProperties();
            }
            amqpListRW.field((b, o, m) -> distributionModeRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_DISTRIBUTION_MODE;
            return this;
        }

        public AmqpSourceListFW.Builder filter(MapFW<AmqpSymbolFW, AmqpSymbolFW> value)
        {
            assert lastFieldSet < INDEX_FILTER : "Field \"filter\" cannot be set out of order";
            if (lastFieldSet < INDEX_DISTRIBUTION_MODE)
            {
                defaultDistributionMode();
            }
            amqpListRW.field((b, o, m) ->
            {
                AmqpMapFW.Builder<AmqpSymbolFW, AmqpSymbolFW, AmqpSymbolFW.Builder, AmqpSymbolFW.Builder> filter =
                        filterRW.wrap(b, o, m);
                // The filter setter instead re-encodes every key/value pair by copying each
                // symbol's value into a new entry, so the whole source map is iterated when the
                // visitor runs.
                value.forEach((kv, vv) -> filter.entry(k -> k.set(kv.get()), v -> v.set(vv.get())));
                return filter.build().sizeof();
            });
            lastFieldSet = INDEX_FILTER;
            return this;
        }

        public AmqpSourceListFW.Builder defaultOutcome(Consumer<AmqpOutcomeFW.Builder> mutator)
        {
            assert lastFieldSet < INDEX_DEFAULT_OUTCOME : "Field \"defaultOutcome\" cannot be set out of order";
            if (lastFieldSet < INDEX_FILTER)
            {
                defaultFilter();
            }
            amqpListRW.field((b, o, m) ->
            {
                AmqpOutcomeFW.Builder defaultOutcome = defaultOutcomeRW.wrap(b, o, m);
                // The caller's mutator fills the outcome builder in place, and the size returned
                // is whatever that build produced.
                mutator.accept(defaultOutcome);
                return defaultOutcome.build().sizeof();
            });
            lastFieldSet = INDEX_DEFAULT_OUTCOME;
            return this;
        }

        public AmqpSourceListFW.Builder outcomes(ArrayFW<AmqpSymbolFW> value)
        {
            assert lastFieldSet < INDEX_OUTCOMES : "Field \"outcomes\" cannot be set out of order";
            if (lastFieldSet < INDEX_DEFAULT_OUTCOME)
            {
                defaultDefaultOutcome();
            }
            // Copies the source array's item bytes, from 0 to capacity, along with its field count
            // and maxLength.
            amqpListRW.field((b, o, m) -> outcomesRW
                    .wrap(b, o, m)
                    .items(value.items(), 0, value.items().capacity(), value.fieldCount(), value.maxLength())
                    .build()
                    .sizeof());
            lastFieldSet = INDEX_OUTCOMES;
            return this;
        }

        public AmqpSourceListFW.Builder capabilities(ArrayFW<AmqpSymbolFW> value)
        {
            assert lastFieldSet < INDEX_CAPABILITIES : "Field \"capabilities\" cannot be set out of order";
            // capabilities is the last position, so there is no defaultCapabilities and nothing
            // can be appended after it through the named setters.
            if (lastFieldSet < INDEX_OUTCOMES)
            {
                defaultOutcomes();
            }
            amqpListRW.field((b, o, m) -> capabilitiesRW
                    .wrap(b, o, m)
                    .items(value.items(), 0, value.items().capacity(), value.fieldCount(), value.maxLength())
                    .build()
                    .sizeof());
            lastFieldSet = INDEX_CAPABILITIES;
            return this;
        }

        /**
         * Each default method pads one absent position with a marker, first recursing to pad any
         * lower positions that are still unset. They are private because only the ordered setters
         * call them.
         */
        private AmqpSourceListFW.Builder defaultAddress()
        {
            amqpListRW.field(AmqpSourceListFW.Builder::missingField);
            lastFieldSet = INDEX_ADDRESS;
            return this;
        }
        /**
         * The recursion stops at defaultAddress, so padding always starts from the lowest unset
         * position and moves upward one position per frame.
         */
        private AmqpSourceListFW.Builder defaultDurable()
        {
            if (lastFieldSet < INDEX_ADDRESS)
            {
                defaultAddress();
            }
            amqpListRW.field(AmqpSourceListFW.Builder::missingField);
            lastFieldSet = INDEX_DURABLE;
            return this;
        }
        private AmqpSourceListFW.Builder defaultExpiryPolicy()
        {
            if (lastFieldSet < INDEX_DURABLE)
            {
                defaultDurable();
            }
            amqpListRW.field(AmqpSourceListFW.Builder::missingField);
            lastFieldSet = INDEX_EXPIRY_POLICY;
            return this;
        }

        private AmqpSourceListFW.Builder defaultTimeout()
        {
            if (lastFieldSet < INDEX_EXPIRY_POLICY)
            {
                defaultExpiryPolicy();
            }
            amqpListRW.field(AmqpSourceListFW.Builder::missingField);
            lastFieldSet = INDEX_TIMEOUT;
            return this;
        }
        private AmqpSourceListFW.Builder defaultDynamic()
        {
            if (lastFieldSet < INDEX_TIMEOUT)
            {
                defaultTimeout();
            }
            amqpListRW.field(AmqpSourceListFW.Builder::missingField);
            lastFieldSet = INDEX_DYNAMIC;
            return this;
        }

        private AmqpSourceListFW.Builder defaultDynamicNodeProperties()
        {
            if (lastFieldSet < INDEX_DYNAMIC)
            {
                defaultDynamic();
            }
            amqpListRW.field(AmqpSourceListFW.Builder::missingField);
            lastFieldSet = INDEX_DYNAMIC_NODE_PROPERTIES;
            return this;
        }

        private AmqpSourceListFW.Builder defaultDistributionMode()
        {
            if (lastFieldSet < INDEX_DYNAMIC_NODE_PROPERTIES)
            {
                defaultDynamicNodeProperties();
            }
            amqpListRW.field(AmqpSourceListFW.Builder::missingField);
            lastFieldSet = INDEX_DISTRIBUTION_MODE;
            return this;
        }
        private AmqpSourceListFW.Builder defaultFilter()
        {
            if (lastFieldSet < INDEX_DISTRIBUTION_MODE)
            {
                defaultDistributionMode();
            }
            amqpListRW.field(AmqpSourceListFW.Builder::missingField);
            lastFieldSet = INDEX_FILTER;
            return this;
        }

        private AmqpSourceListFW.Builder defaultDefaultOutcome()
        {
            if (lastFieldSet < INDEX_FILTER)
            {
                defaultFilter();
            }
            amqpListRW.field(AmqpSourceListFW.Builder::missingField);
            lastFieldSet = INDEX_DEFAULT_OUTCOME;
            return this;
        }

        private AmqpSourceListFW.Builder defaultOutcomes()
        {
            if (lastFieldSet < INDEX_DEFAULT_OUTCOME)
            {
                defaultDefaultOutcome();
            }
            amqpListRW.field(AmqpSourceListFW.Builder::missingField);
            lastFieldSet = INDEX_OUTCOMES;
            return this;
        }

        /**
         * Visitor that writes a single marker byte at offset and reports one byte used. maxLimit
         * is not consulted.
         */
        private static int missingField(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            buffer.putByte(offset, MISSING_FIELD_BYTE);
            return MISSING_FIELD_BYTE_SIZE;
        }

        // generic wrapping methods
        @Override
        public AmqpSourceListFW.Builder field(
            Flyweight.Builder.Visitor visitor)
        {
            // Raw field appends bypass the ordering chain, so lastFieldSet jumps to the final
            // position. Any named setter called afterwards fails its ordering assert.
            amqpListRW.field(visitor);
            lastFieldSet = INDEX_CAPABILITIES;
            return this;
        }

        @Override
        public AmqpSourceListFW.Builder fields(
            int fieldCount,
            Flyweight.Builder.Visitor visitor)
        {
            // Appending several raw fields at once also marks the list as filled through the last
            // position.
            amqpListRW.fields(fieldCount, visitor);
            lastFieldSet = INDEX_CAPABILITIES;
            return this;
        }

        @Override
        public AmqpSourceListFW.Builder fields(
            int fieldCount,
            DirectBuffer buffer,
            int index,
            int length)
        {
            // Copies already-encoded field bytes, with their count, straight into the list. No
            // padding or per-field checks are applied.
            amqpListRW.fields(fieldCount, buffer, index, length);
            lastFieldSet = INDEX_CAPABILITIES;
            return this;
        }

        @Override
        public AmqpSourceListFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // The base wrap runs first, then lastFieldSet is reset and the list builder is wrapped
            // at the same buffer, offset and maxLimit.
            super.wrap(buffer, offset, maxLimit);

            // Resetting lastFieldSet lets a builder be reused for a new list. Without it, the
            // ordering asserts would reject the first field of the next list.
            lastFieldSet = -1;

            amqpListRW.wrap(buffer, offset, maxLimit);
            return this;
        }

        @Override
        public AmqpSourceListFW build()
        {
            // The list builder finishes the header and fields, and its limit becomes this
            // builder's limit before the base build returns the flyweight.
            limit(amqpListRW.build().limit());
            return super.build();
        }
    }
}
