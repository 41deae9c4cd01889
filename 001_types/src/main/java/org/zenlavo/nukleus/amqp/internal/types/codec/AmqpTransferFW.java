/*
 * Decodes and encodes a transfer record stored as an AMQP-style list of up to eleven positional
 * fields, reading in place from an Agrona buffer without copying. On read, `wrap` or `tryWrap`
 * walks the list's field bytes in index order, points one reusable child flyweight at each present
 * field, and records which fields exist in a bit mask that the accessors consult. A field whose
 * first byte equals the marker byte is treated as absent and skipped as a single byte. The nested
 * `Builder` writes fields strictly in index order through a list builder and fills any skipped
 * earlier field with the one-byte marker. Trailing fields after the last one set are not written
 * at all, and on read those fields simply stay absent.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.text.MessageFormat;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.BoundedOctetsFW;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;

public final class AmqpTransferFW extends ListFW
{
    /**
     * Each field has a fixed position in the list, and its mask is bit `position` of `bitmask`, so
     * handle is 0x1 and batchable is 0x400. The same indexes order the builder's setters through
     * `lastFieldSet`.
     */
    private static final int INDEX_HANDLE = 0;
    private static final long MASK_HANDLE = 1L << INDEX_HANDLE;

    private static final int INDEX_DELIVERY_ID = 1;
    private static final long MASK_DELIVERY_ID = 1L << INDEX_DELIVERY_ID;

    private static final int INDEX_DELIVERY_TAG = 2;
    private static final long MASK_DELIVERY_TAG = 1L << INDEX_DELIVERY_TAG;

    private static final int INDEX_MESSAGE_FORMAT = 3;
    private static final long MASK_MESSAGE_FORMAT = 1L << INDEX_MESSAGE_FORMAT;

    private static final int INDEX_SETTLED = 4;
    private static final long MASK_SETTLED = 1L << INDEX_SETTLED;

    private static final int INDEX_MORE = 5;
    private static final long MASK_MORE = 1L << INDEX_MORE;
    /**
     * Returned by `more()` when the field is absent. Unlike the asserted getters, this accessor
     * never fails on a missing field.
     */
    public static final int DEFAULT_VALUE_MORE = 0;

    private static final int INDEX_RCV_SETTLE_MODE = 6;
    private static final long MASK_RCV_SETTLE_MODE = 1L << INDEX_RCV_SETTLE_MODE;

    private static final int INDEX_STATE = 7;
    private static final long MASK_STATE =  1L << INDEX_STATE;

    private static final int INDEX_RESUME = 8;
    private static final long MASK_RESUME = 1L << INDEX_RESUME;
    public static final int DEFAULT_VALUE_RESUME = 0;

    private static final int INDEX_ABORTED = 9;
    private static final long MASK_ABORTED = 1L << INDEX_ABORTED;
    public static final int DEFAULT_VALUE_ABORTED = 0;

    private static final int INDEX_BATCHABLE = 10;
    private static final long MASK_BATCHABLE = 1L << INDEX_BATCHABLE;
    public static final int DEFAULT_VALUE_BATCHABLE = 0;

    /**
     * Any field whose first byte equals this value is treated as absent. It takes exactly
     * `MISSING_FIELD_BYTE_SIZE` bytes, so the decoder skips it by advancing one byte, and the
     * builder writes it through `missingField`.
     */
    private static final byte MISSING_FIELD_BYTE = (byte) 0x40;
    private static final int MISSING_FIELD_BYTE_SIZE = 1;

    /**
     * Child flyweights are created once and re-pointed on every wrap. Values read from them are
     * valid only while the wrapped buffer and this wrap remain unchanged.
     */
    private AmqpHandleFW handleRO = new AmqpHandleFW();
    private AmqpDeliveryNumberFW deliveryIdRO = new AmqpDeliveryNumberFW();
    private AmqpDeliveryTagFW deliveryTagRO = new AmqpDeliveryTagFW();
    private AmqpMessageFormatFW messageFormatRO = new AmqpMessageFormatFW();
    private AmqpBooleanFW settledRO = new AmqpBooleanFW();
    private AmqpBooleanFW moreRO = new AmqpBooleanFW();
    private AmqpReceiverSettleModeFW rcvSettleModeRO = new AmqpReceiverSettleModeFW();
    private AmqpDeliveryStateFW stateRO = new AmqpDeliveryStateFW();
    private AmqpBooleanFW resumeRO = new AmqpBooleanFW();
    private AmqpBooleanFW abortedRO = new AmqpBooleanFW();
    private AmqpBooleanFW batchableRO = new AmqpBooleanFW();

    /**
     * Reads the list framing (length, field count and field bytes). `length`, `fieldCount`,
     * `fields` and `limit` all delegate to it.
     */
    private AmqpListFW amqpListRO = new AmqpListFW();

    /**
     * One bit per field index, set during wrap when that field was decoded. It is cleared at the
     * start of each wrap so that bits from a previously wrapped message do not carry over.
     */
    private long bitmask;

    public long handle()
    {
        // With assertions disabled, an absent field is not detected here, and the getter returns
        // whatever the child flyweight last pointed at. Callers should check `hasHandle()` first.
        assert (bitmask & MASK_HANDLE) != 0L : "Field \"handle\" is not set";
        return handleRO.get();
    }

    public boolean hasHandle()
    {
        return (bitmask & MASK_HANDLE) != 0L;
    }

    public long deliveryId()
    {
        assert (bitmask & MASK_DELIVERY_ID) != 0L : "Field \"deliveryId\" is not set";
        return deliveryIdRO.get();
    }

    public boolean hasDeliveryId()
    {
        return (bitmask & MASK_DELIVERY_ID) != 0L;
    }

    /**
     * Returns the child's byte view rather than a copy, so it reflects the wrapped buffer.
     */
    public BoundedOctetsFW deliveryTag()
    {
        assert (bitmask & MASK_DELIVERY_TAG) != 0L : "Field \"deliveryTag\" is not set";
        return deliveryTagRO.get();
    }

    public boolean hasDeliveryTag()
    {
        return (bitmask & MASK_DELIVERY_TAG) != 0L;
    }

    public long messageFormat()
    {
        assert (bitmask & MASK_MESSAGE_FORMAT) != 0L : "Field \"messageFormat\" is not set";
        return messageFormatRO.get();
    }


    public boolean hasMessageFormat()
    {
        return (bitmask & MASK_MESSAGE_FORMAT) != 0L;
    }

    /**
     * The boolean field is exposed as an int, taken from `AmqpBooleanFW.get()`.
     */
    public int settled()
    {
        assert (bitmask & MASK_SETTLED) != 0L : "Field \"settled\" is not set";
        return  settledRO.get();
    }

    public boolean hasSettled()
    {
        return (bitmask & MASK_SETTLED) != 0L;
    }

    public int more()
    {
        // Optional with a default: with no bit set this returns `DEFAULT_VALUE_MORE` (0), so a
        // list with only five fields still answers `more()`.
        return (bitmask & MASK_MORE)  != 0L ? moreRO.get() : DEFAULT_VALUE_MORE;
    }

    public boolean hasMore()
    {
        return (bitmask & MASK_MORE) != 0L;
    }

    public AmqpReceiverSettleMode rcvSettleMode()
    {
        assert (bitmask & MASK_RCV_SETTLE_MODE) != 0L : "Field \"rcvSettleMode\" is not set";
        return rcvSettleModeRO.get();
    }

    public boolean hasRcvSettleMode()
    {
        return (bitmask & MASK_RCV_SETTLE_MODE) != 0L;
    }

    /**
     * Returns the child flyweight itself, not a decoded value, so callers inspect the delivery
     * state through it.
     */
    public AmqpDeliveryStateFW state()
    {
        assert (bitmask & MASK_STATE) != 0L : "Field \"state\" is not set";
        return stateRO;
    }

    public boolean hasState()
    {
        return (bitmask & MASK_STATE) != 0L;
    }

    public int resume()
    {
        return (bitmask & MASK_RESUME)  != 0L ? resumeRO.get() : DEFAULT_VALUE_RESUME;
    }

    public boolean hasResume()
    {
        return (bitmask & MASK_RESUME) != 0L;
    }

    public int aborted()
    {
        return (bitmask & MASK_ABORTED)  != 0L ? abortedRO.get() : DEFAULT_VALUE_ABORTED;
    }

    public boolean hasAborted()
    {
        return (bitmask & MASK_ABORTED) != 0L;
    }

    public int batchable()
    {
        return (bitmask & MASK_BATCHABLE)  != 0L ? batchableRO.get() : DEFAULT_VALUE_BATCHABLE;
    }

    public boolean hasBatchable()
    {
        return (bitmask & MASK_BATCHABLE) != 0L;
    }

    @Override
    public int length()
    {
        // Sizes come from the decoded list framing, not from `ListFW`'s own state.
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

    @Override
    public AmqpTransferFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The superclass wrap runs first, then the list flyweight wraps the same bytes. `limit()`
        // is taken from the list, so it must be wrapped before `limit` is read.
        super.wrap(buffer, offset, maxLimit);
        amqpListRO.wrap(buffer, offset, maxLimit);
        int limit = limit();
        checkLimit(limit, maxLimit);
        int fieldCount = fieldCount();

        // Reset before decoding, because a field past `fieldCount` must read as absent even if an
        // earlier wrap set its bit.
        bitmask = 0;

        DirectBuffer fieldsBuffer = fields();
        // Offsets in the loop are relative to `fieldsBuffer` as returned by `fields()`, starting
        // at 0. Each case moves `fieldLimit` to the end of the field it consumed.
        int fieldLimit = 0;

        for (int field=0; field < fieldCount; field++)
        {
            // At least one byte must be available before a field's first byte is peeked. This
            // guards the marker checks below.
            checkLimit(fieldLimit + 1, limit);
            switch (field)
            {
                // The handle is decoded without a marker check, so the first field is always
                // wrapped as a handle and its bit is always set when `fieldCount` is at least 1.
                case INDEX_HANDLE:
                    this.handleRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = this.handleRO.limit();
                    bitmask |= MASK_HANDLE;
                    break;
                case INDEX_DELIVERY_ID:
                    // Example: with field bytes [handle..., marker, tag...], this case sees the
                    // marker, leaves `MASK_DELIVERY_ID` clear and advances one byte. The tag case
                    // then starts at the next byte.
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        this.deliveryIdRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = this.deliveryIdRO.limit();
                        bitmask |= MASK_DELIVERY_ID;
                    }
                    else
                    {
                        // A marker consumes exactly one byte and leaves the field's bit clear.
                        fieldLimit++;
                    }
                    break;
                case INDEX_DELIVERY_TAG:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        this.deliveryTagRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = this.deliveryTagRO.limit();
                        bitmask |= MASK_DELIVERY_TAG;
                    }
                    else
                    {
                        fieldLimit++;
                    }
                    break;
                case INDEX_MESSAGE_FORMAT:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        this.messageFormatRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = this.messageFormatRO.limit();
                        bitmask |= MASK_MESSAGE_FORMAT;
                    }
                    else
                    {
                        fieldLimit++;
                    }
                    break;
                case INDEX_SETTLED:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        this.settledRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = this.settledRO.limit();
                        bitmask |= MASK_SETTLED;
                    }
                    else
                    {
                        fieldLimit++;
                    }
                    break;
                case INDEX_MORE:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        this.moreRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = this.moreRO.limit();
                        bitmask |= MASK_MORE;
                    }
                    else
                    {
                        fieldLimit++;
                    }
                    break;
                case INDEX_RCV_SETTLE_MODE:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        this.rcvSettleModeRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = this.rcvSettleModeRO.limit();
                        bitmask |= MASK_RCV_SETTLE_MODE;
                    }
                    else
                    {
                        fieldLimit++;
                    }
                    break;
                case INDEX_STATE:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                        {
                        this.stateRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = this.stateRO.limit();
                        bitmask |= MASK_STATE;
                    }
                    else
                    {
                        fieldLimit++;
                    }
                    break;
                case INDEX_RESUME:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        this.resumeRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = this.resumeRO.limit();
                        bitmask |= MASK_RESUME;
                    }
                    else
                    {
                        fieldLimit++;
                    }
                    break;
                case INDEX_ABORTED:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        this.abortedRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = this.abortedRO.limit();
                        bitmask |= MASK_ABORTED;
                    }
                    else
                    {
                        fieldLimit++;
                    }
                    break;
                case INDEX_BATCHABLE:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        this.batchableRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                        fieldLimit = this.batchableRO.limit();
                        bitmask |= MASK_BATCHABLE;
                    }
                    else
                    {
                        fieldLimit++;
                    }
                    break;
            }
        }
        // After all fields are consumed, the end offset is checked against the list limit.
        // `checkLimit` throws when it is exceeded.
        checkLimit(fieldLimit, limit);
        return this;
    }

    @Override
    public AmqpTransferFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Same walk as `wrap`, but each bounds or child-decode failure returns null instead of
        // throwing. After a null result, `bitmask` and the children may be partly updated, so the
        // flyweight must not be read.
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }
        if (amqpListRO.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }
        int limit = limit();
        // Rejects a list whose declared end lies past `maxLimit`.
        if (limit > maxLimit)
        {
            return null;
        }
        int fieldCount = fieldCount();

        // Cleared for the same reason as in `wrap`, so absent trailing fields read as unset.
        bitmask = 0;

        DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;

        for (int field=0; field < fieldCount; field++)
        {
            // Mirrors `checkLimit(fieldLimit + 1, limit)` in `wrap`: one byte must remain before a
            // field's first byte is read.
            if (fieldLimit + 1 > limit)
            {
                return null;
            }
            switch (field)
            {
                case INDEX_HANDLE:
                    if (this.handleRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = this.handleRO.limit();
                    bitmask |= MASK_HANDLE;
                    break;
                case INDEX_DELIVERY_ID:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (this.deliveryIdRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = this.deliveryIdRO.limit();
                        bitmask |= MASK_DELIVERY_ID;
                    }
                    else
                    {
                        fieldLimit++;
                    }
                    break;
                case INDEX_DELIVERY_TAG:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                    if (this.deliveryTagRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = this.deliveryTagRO.limit();
                        bitmask |= MASK_DELIVERY_TAG;
                    }
                    else
                    {
                        fieldLimit++;
                    }
                    break;
                case INDEX_MESSAGE_FORMAT:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (this.messageFormatRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = this.messageFormatRO.limit();
                        bitmask |= MASK_MESSAGE_FORMAT;
                    }
                    else
                    {
                        fieldLimit++;
                    }
                    break;
                case INDEX_SETTLED:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (this.settledRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = this.settledRO.limit();
                        bitmask |= MASK_SETTLED;
                    }
                    else
                    {
                        fieldLimit++;
                    }
                    break;
                case INDEX_MORE:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (this.moreRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = this.moreRO.limit();
                        bitmask |= MASK_MORE;
                    }
                    else
                    {
                        fieldLimit++;
                    }
                    break;
                case INDEX_RCV_SETTLE_MODE:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (this.rcvSettleModeRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = this.rcvSettleModeRO.limit();
                        bitmask |= MASK_RCV_SETTLE_MODE;
                    }
                    else
                    {
                        fieldLimit++;
                    }
                    break;
                case INDEX_STATE:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (this.stateRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = this.stateRO.limit();
                        bitmask |= MASK_STATE;
                    }
                    else
                    {
                        fieldLimit++;
                    }
                    break;
                case INDEX_RESUME:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (this.resumeRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = this.resumeRO.limit();
                        bitmask |= MASK_RESUME;
                    }
                    else
                    {
                        fieldLimit++;
                    }
                    break;
                case INDEX_ABORTED:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (this.abortedRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = this.abortedRO.limit();
                        bitmask |= MASK_ABORTED;
                    }
                    else
                    {
                        fieldLimit++;
                    }
                    break;
                case INDEX_BATCHABLE:
                    if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                    {
                        if (this.batchableRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = this.batchableRO.limit();
                        bitmask |= MASK_BATCHABLE;
                    }
                    else
                    {
                        fieldLimit++;
                    }
                    break;
            }
        }
        // Final bound on the consumed field bytes, the non-throwing counterpart of the last
        // `checkLimit` in `wrap`.
        if (fieldLimit > limit)
        {
            return null;
        }
        return this;
    }

    @Override
    public int limit()
    {
        // The end of this record is the end of the wrapped list.
        return amqpListRO.limit();
    }

    @Override
    public String toString()
    {
        // Placeholders absent from the pattern leave their argument null and unused. The fields
        // that have defaults are always printed.
        Object deliveryId = null;
        Object deliveryTag = null;
        Object messageFormat = null;
        Object settled = null;
        Object rcvSettleMode = null;
        Object state = null;

        StringBuilder format = new StringBuilder();
        // Argument indexes are fixed per field, so conditional appends can skip numbers without
        // shifting the remaining arguments.
        format.append("AMQP_TRANSFER [bitmask={0}");
        format.append(", handle={1}");
        // Handle is always printed through `handle()`, which asserts its bit. With assertions
        // enabled, printing a record without a handle fails.
        if (hasDeliveryId())
        {
            format.append(", deliveryId={2}");
            deliveryId = deliveryId();
        }
        if (hasDeliveryTag())
        {
            format.append(", deliveryTag={3}");
            deliveryTag = deliveryTag();
        }
        if (hasMessageFormat())
        {
            format.append(", messageFormat={4}");
            messageFormat = messageFormat();
        }
        if (hasSettled())
        {
            format.append(", settled={5}");
            settled = settled();
        }
        // Always present, because `more()` falls back to `DEFAULT_VALUE_MORE`. Resume, aborted and
        // batchable below work the same way.
        format.append(", more={6}");
        if (hasRcvSettleMode())
        {
            format.append(", rcvSettleMode={7}");
            rcvSettleMode = rcvSettleMode();
        }
        if (hasState())
        {
            format.append(", state={8}");
            state = state();
        }
        format.append(", resume={9}");
        format.append(", aborted={10}");
        format.append(", batchable={11}");

        format.append("]");
        // The mask is printed as 16 hex digits. For example, handle plus deliveryId present gives
        // 0x0000000000000003.
        return MessageFormat.format(format.toString(),
            String.format("0x%016X", bitmask),
            handle(),
            deliveryId,
            deliveryTag,
            messageFormat,
            settled,
            more(),
            rcvSettleMode,
            state,
            resume(),
            aborted(),
            batchable());
    }

    /**
     * Writes a transfer list into a mutable buffer. Call `wrap` first, then setters in ascending
     * field order, then `build`. Each setter registers a visitor with `amqpListRW` that writes one
     * field and returns its byte size.
     */
    public static final class Builder extends ListFW.Builder<AmqpTransferFW>
    {
        private final AmqpHandleFW.Builder handleRW = new AmqpHandleFW.Builder();
        private final AmqpDeliveryNumberFW.Builder deliveryIdRW = new AmqpDeliveryNumberFW.Builder();
        private final AmqpDeliveryTagFW.Builder deliveryTagRW = new AmqpDeliveryTagFW.Builder();
        private final AmqpMessageFormatFW.Builder messageFormatRW = new AmqpMessageFormatFW.Builder();
        private final AmqpBooleanFW.Builder settledRW = new AmqpBooleanFW.Builder();
        private final AmqpBooleanFW.Builder moreRW = new AmqpBooleanFW.Builder();
        private final AmqpReceiverSettleModeFW.Builder rcvSettleModeRW = new AmqpReceiverSettleModeFW.Builder();
        private final AmqpDeliveryStateFW.Builder stateRW = new AmqpDeliveryStateFW.Builder();
        private final AmqpBooleanFW.Builder resumeRW = new AmqpBooleanFW.Builder();
        private final AmqpBooleanFW.Builder abortedRW = new AmqpBooleanFW.Builder();
        private final AmqpBooleanFW.Builder batchableRW = new AmqpBooleanFW.Builder();

        /**
         * Index of the last field written, or -1 after `wrap`. Setters assert they come after it,
         * and defaults compare against it to fill gaps with markers.
         */
        private int lastFieldSet = -1;
        /**
         * Accumulates the list's fields and produces the final limit in `build`.
         */
        private final AmqpListFW.Builder amqpListRW = new AmqpListFW.Builder();

        public Builder()
        {
            super(new AmqpTransferFW());
        }

        public Builder handle(long value)
        {
            assert lastFieldSet < INDEX_HANDLE : "Field \"handle\" cannot be set out of order";
            // The visitor builds the handle at the offset the list builder supplies and reports
            // its encoded size with `sizeof()`.
            amqpListRW.field((b, o, m) -> handleRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_HANDLE;
            return this;
        }

        public Builder deliveryId(long value)
        {
            assert lastFieldSet < INDEX_DELIVERY_ID : "Field \"deliveryId\" cannot be set out of order";
            // Only allowed directly after `handle`. If `handle` was skipped, this assertion fires
            // rather than a default being inserted.
            assert lastFieldSet == INDEX_HANDLE : "Prior required field \"handle\" is not set";

            amqpListRW.field((b, o, m) ->
            {
                return deliveryIdRW.wrap(b, o, m)
                    .set(value)
                    .build()
                    .sizeof();
            });
            lastFieldSet = INDEX_DELIVERY_ID;
            return this;
        }

        public Builder deliveryTag(BoundedOctetsFW value)
        {
            assert lastFieldSet < INDEX_DELIVERY_TAG : "Field \"deliveryTag\" cannot be set out of order";

            // Fills skipped earlier fields first. After only `handle(h)`, `lastFieldSet` is 0, so
            // `defaultDeliveryId` writes one marker and sets it to 1 before the tag is appended.
            if (lastFieldSet < INDEX_DELIVERY_ID)
            {
                defaultDeliveryId();
            }
            amqpListRW.field((b, o, m) -> deliveryTagRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_DELIVERY_TAG;
            return this;
        }

        public Builder messageFormat(long value)
        {
            assert lastFieldSet < INDEX_MESSAGE_FORMAT : "Field \"messageFormat\" cannot be set out of order";
            // Example: after `handle(h)` alone, this goes through `defaultDeliveryTag` and then
            // `defaultDeliveryId`, writing two markers. The list becomes handle, marker, marker,
            // format.
            if (lastFieldSet < INDEX_DELIVERY_TAG)
            {
                defaultDeliveryTag();
            }
            amqpListRW.field((b, o, m) ->
            {
                return messageFormatRW.wrap(b, o, m)
                    .set(value)
                    .build()
                    .sizeof();
            });
            lastFieldSet = INDEX_MESSAGE_FORMAT;
            return this;
        }

        public Builder settled(int value)
        {
            assert lastFieldSet < INDEX_SETTLED : "Field \"settled\" cannot be set out of order";

            if (lastFieldSet < INDEX_MESSAGE_FORMAT)
            {
                defaultMessageFormat();
            }
            amqpListRW.field((b, o, m) ->
            {
                return settledRW.wrap(b, o, m)
                    .set(value)
                    .build()
                    .sizeof();
            });
            lastFieldSet = INDEX_SETTLED;
            return this;
        }

        /**
         * Calling `more` right after `handle` writes four marker bytes for fields 1 to 4 through
         * the default chain, then the more field as index 5.
         */
        public Builder more(int value)
        {
            assert lastFieldSet < INDEX_MORE : "Field \"more\" cannot be set out of order";

            if (lastFieldSet < INDEX_SETTLED)
            {
                defaultSettled();
            }
            amqpListRW.field((b, o, m) ->
            {
                return moreRW.wrap(b, o, m)
                    .set(value)
                    .build()
                    .sizeof();
            });
            lastFieldSet = INDEX_MORE;
            return this;
        }

        public Builder rcvSettleMode(AmqpReceiverSettleModeFW value)
        {
            assert lastFieldSet < INDEX_RCV_SETTLE_MODE : "Field \"rcvSettleMode\" cannot be set out of order";

            if (lastFieldSet < INDEX_MORE)
            {
                defaultMore();
            }
            amqpListRW.field((b, o, m) ->
            {
                return rcvSettleModeRW
                    .wrap(b, o, m)
                    .set(value)
                    .build()
                    .sizeof();
            });
            lastFieldSet = INDEX_RCV_SETTLE_MODE;
            return this;
        }

        /**
         * Same placement rules as the flyweight overload, but the value is given as the enum.
         */
        public Builder rcvSettleMode(
            AmqpReceiverSettleMode value)
        {
            assert lastFieldSet < INDEX_RCV_SETTLE_MODE : "Field \"rcvSettleMode\" cannot be set out of order";

            if (lastFieldSet < INDEX_MORE)
            {
                defaultMore();
            }
            amqpListRW.field((b, o, m) ->
            {
                return rcvSettleModeRW.wrap(b, o, m)
                    .set(value)
                    .build()
                    .sizeof();
            });
            lastFieldSet = INDEX_RCV_SETTLE_MODE;
            return this;
        }

        /**
         * The caller fills in the delivery state through the mutator. The state is not given as a
         * value.
         */
        public Builder state(Consumer<AmqpDeliveryStateFW.Builder> mutator)
        {
            assert lastFieldSet < INDEX_STATE : "Field \"state\" cannot be set out of order";

            if (lastFieldSet < INDEX_RCV_SETTLE_MODE)
            {
                defaultRcvSettleMode();
            }
            amqpListRW.field((b, o, m) ->
            {
                AmqpDeliveryStateFW.Builder state = stateRW.wrap(b, o, m);
                // The mutator runs on the wrapped state builder at the field's offset, and the
                // field size comes from its built result.
                mutator.accept(state);
                return state.build().sizeof();
            });
            lastFieldSet = INDEX_STATE;
            return this;
        }

        public Builder resume(int value)
        {
            assert lastFieldSet < INDEX_RESUME : "Field \"resume\" cannot be set out of order";
            if (lastFieldSet < INDEX_STATE)
            {
                defaultState();
            }
            amqpListRW.field((b, o, m) ->
            {
                return resumeRW.wrap(b, o, m)
                    .set(value)
                    .build()
                    .sizeof();
            });
            lastFieldSet = INDEX_RESUME;
            return this;
        }

        public Builder aborted(int value)
        {
            assert lastFieldSet < INDEX_ABORTED : "Field \"aborted\" cannot be set out of order";
            if (lastFieldSet < INDEX_RESUME)
            {
                defaultResume();
            }
            amqpListRW.field((b, o, m) ->
            {
                return abortedRW.wrap(b, o, m)
                    .set(value)
                    .build()
                    .sizeof();
            });
            lastFieldSet = INDEX_ABORTED;
            return this;
        }

        public Builder batchable(int value)
        {
            assert lastFieldSet < INDEX_BATCHABLE : "Field \"batchable\" cannot be set out of order";
            if (lastFieldSet < INDEX_ABORTED)
            {
                defaultAborted();
            }
            amqpListRW.field((b, o, m) ->
            {
                return batchableRW.wrap(b, o, m)
                    .set(value)
                    .build()
                    .sizeof();
            });
            lastFieldSet = INDEX_BATCHABLE;
            return this;
        }

        /**
         * Each `default*` method writes a marker for its own index after first recursing to fill
         * any still-unwritten earlier index. One call can therefore emit several consecutive
         * markers. This base case requires `handle` to have been written.
         */
        private Builder defaultDeliveryId()
        {
            assert lastFieldSet == INDEX_HANDLE : "Prior required field \"handle\" is not set";
            // The method reference serves as the visitor, so the list builder receives a one-byte
            // field.
            amqpListRW.field(Builder::missingField);
            lastFieldSet = INDEX_DELIVERY_ID;
            return this;
        }

        /**
         * Recursion stops as soon as `lastFieldSet` reaches the previous index, so no field is
         * written twice.
         */
        private Builder defaultDeliveryTag()
        {
            if (lastFieldSet < INDEX_DELIVERY_ID)
            {
                defaultDeliveryId();
            }
            amqpListRW.field(Builder::missingField);
            lastFieldSet = INDEX_DELIVERY_TAG;
            return this;
        }

        private Builder defaultMessageFormat()
        {
            if (lastFieldSet < INDEX_DELIVERY_TAG)
            {
                defaultDeliveryTag();
            }
            amqpListRW.field(Builder::missingField);
            lastFieldSet = INDEX_MESSAGE_FORMAT;
            return this;
        }

        private Builder defaultSettled()
        {
            if (lastFieldSet < INDEX_MESSAGE_FORMAT)
            {
                defaultMessageFormat();
            }
            amqpListRW.field(Builder::missingField);
            lastFieldSet = INDEX_SETTLED;
            return this;
        }

        private Builder defaultMore()
        {
            if (lastFieldSet < INDEX_SETTLED)
            {
                defaultSettled();
            }
            amqpListRW.field(Builder::missingField);
            lastFieldSet = INDEX_MORE;
            return this;
        }

        private Builder defaultRcvSettleMode()
        {
            if (lastFieldSet < INDEX_MORE)
            {
                defaultMore();
            }
            amqpListRW.field(Builder::missingField);
            lastFieldSet = INDEX_RCV_SETTLE_MODE;
            return this;
        }

        private Builder defaultState()
        {
            if (lastFieldSet < INDEX_RCV_SETTLE_MODE)
            {
                defaultRcvSettleMode();
            }
            amqpListRW.field(Builder::missingField);
            lastFieldSet = INDEX_STATE;
            return this;
        }

        private Builder defaultResume()
        {
            if (lastFieldSet < INDEX_STATE)
            {
                defaultState();
            }
            amqpListRW.field(Builder::missingField);
            lastFieldSet = INDEX_RESUME;
            return this;
        }

        private Builder defaultAborted()
        {
            if (lastFieldSet < INDEX_RESUME)
            {
                defaultResume();
            }
            amqpListRW.field(Builder::missingField);
            lastFieldSet = INDEX_ABORTED;
            return this;
        }

        /**
         * Writes the marker at the given offset and reports one byte consumed. `maxLimit` is not
         * checked here.
         */
        private static int missingField(MutableDirectBuffer buffer, int offset, int maxLimit)
        {
            buffer.putByte(offset, MISSING_FIELD_BYTE);
            return MISSING_FIELD_BYTE_SIZE;
        }

        /**
         * Appending raw fields bypasses the ordered setters. `lastFieldSet` jumps to the last
         * index, so any later typed setter fails its order assertion.
         */
        @Override
        public AmqpTransferFW.Builder field(
            Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.field(visitor);
            lastFieldSet = INDEX_BATCHABLE;
            return this;
        }

        @Override
        public Builder fields(
            int fieldCount,
            Flyweight.Builder.Visitor visitor)
        {
            // Bulk fields are written through the list builder. Marking all indexes as used blocks
            // typed setters from appending after them.
            amqpListRW.fields(fieldCount, visitor);
            lastFieldSet = INDEX_BATCHABLE;
            return this;
        }

        @Override
        public Builder fields(
            int fieldCount,
            DirectBuffer buffer,
            int index,
            int length)
        {
            // Copies pre-encoded field bytes from another buffer and, as with the other bulk
            // methods, closes the ordered sequence.
            amqpListRW.fields(fieldCount, buffer, index, length);
            lastFieldSet = INDEX_BATCHABLE;
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Resetting `lastFieldSet` lets a reused builder start a new record. The list builder
            // is re-pointed at the same region so fields are written at `offset`.
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            amqpListRW.wrap(buffer, offset, maxLimit);
            return this;
        }

        @Override
        public AmqpTransferFW build()
        {
            // A handle must have been written, because every other field follows it in the list.
            assert lastFieldSet >= INDEX_HANDLE : "Required field \"handle\" is not set";
            // The list builder finishes the framing, and its limit becomes this builder's limit
            // before the superclass returns the flyweight.
            limit(amqpListRW.build().limit());
            return super.build();
        }
    }
}
