/*
 * Reads and writes an AMQP message-properties list held in an Agrona buffer, where each of
 * thirteen positional fields is either encoded or stands as a single marker byte. wrap and tryWrap
 * hand the list header to an inner AmqpListFW, then walk its field bytes in order. At each present
 * field they point one reusable sub-flyweight and record its presence as a bit in bitmask, which
 * the has and getter pairs then consult. The Builder writes through an inner AmqpListFW.Builder
 * and tracks the last position written, so named setters must be called in ascending field order
 * while skipped earlier positions are filled with marker bytes. A reader or builder must be
 * wrapped before use, and each wrap starts its presence bits or field order afresh.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.text.MessageFormat;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.BoundedOctetsFW;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;
import org.zenlavo.nukleus.amqp.internal.types.StringFW;

/**
 * Holds no field values itself: wrap records where each field lies by wrapping a sub-flyweight
 * over it and sets a presence bit, so every getter result depends on the buffer last given to wrap
 * or tryWrap.
 */
public final class AmqpMessagePropertiesFW extends ListFW
{
    /**
     * Indices give each field's position in the list, and the Builder also uses them to enforce
     * call order; each mask is 1 shifted left by the index, so index 12 gives 4096 and all
     * thirteen masks fit in the low 13 bits of bitmask.
     */
    private static final int INDEX_MESSAGE_ID = 0;
    private static final long MASK_MESSAGE_ID = 1L << INDEX_MESSAGE_ID;

    private static final int INDEX_USER_ID = 1;
    private static final long MASK_USER_ID = 1L << INDEX_USER_ID;

    private static final int INDEX_TO = 2;
    private static final long MASK_TO = 1L << INDEX_TO;

    private static final int INDEX_SUBJECT = 3;
    private static final long MASK_SUBJECT = 1L << INDEX_SUBJECT;

    private static final int INDEX_REPLY_TO = 4;
    private static final long MASK_REPLY_TO = 1L << INDEX_REPLY_TO;

    private static final int INDEX_CORRELATION_ID = 5;
    private static final long MASK_CORRELATION_ID = 1L << INDEX_CORRELATION_ID;

    private static final int INDEX_CONTENT_TYPE = 6;
    private static final long MASK_CONTENT_TYPE = 1L << INDEX_CONTENT_TYPE;

    private static final int INDEX_CONTENT_ENCODING = 7;
    private static final long MASK_CONTENT_ENCODING = 1L << INDEX_CONTENT_ENCODING;

    private static final int INDEX_ABSOLUTE_EXPIRY_TIME = 8;
    private static final long MASK_ABSOLUTE_EXPIRY_TIME = 1L << INDEX_ABSOLUTE_EXPIRY_TIME;

    private static final int INDEX_CREATION_TIME = 9;
    private static final long MASK_CREATION_TIME = 1L << INDEX_CREATION_TIME;

    private static final int INDEX_GROUP_ID = 10;
    private static final long MASK_GROUP_ID = 1L << INDEX_GROUP_ID;

    private static final int INDEX_GROUP_SEQUENCE = 11;
    private static final long MASK_GROUP_SEQUENCE = 1L << INDEX_GROUP_SEQUENCE;

    private static final int INDEX_REPLY_TO_GROUP_ID = 12;
    private static final long MASK_REPLY_TO_GROUP_ID = 1L << INDEX_REPLY_TO_GROUP_ID;

    /**
     * A field whose first byte equals this value counts as absent and takes exactly
     * MISSING_FIELD_BYTE_SIZE bytes, one, in both the reader and the Builder.
     */
    private static final byte MISSING_FIELD_BYTE = (byte) 0x40;
    private static final int MISSING_FIELD_BYTE_SIZE = Byte.BYTES;

    /**
     * Reused across wraps rather than created per message; after a wrap only those whose bit is
     * set in bitmask point at the current data, the rest keep whatever they last wrapped.
     */
    private AmqpStringFW messageIdRO = new AmqpStringFW();
    private AmqpBinaryFW userIdRO = new AmqpBinaryFW();
    private AmqpAddressFW toRO = new AmqpAddressFW();
    private AmqpStringFW subjectRO = new AmqpStringFW();
    private AmqpAddressFW replyToRO = new AmqpAddressFW();
    private AmqpStringFW correlationIdRO = new AmqpStringFW();
    private AmqpSymbolFW contentTypeRO = new AmqpSymbolFW();
    private AmqpSymbolFW contentEncodingRO = new AmqpSymbolFW();
    private AmqpTimestampFW absoluteExpiryTimeRO = new AmqpTimestampFW();
    private AmqpTimestampFW creationTimeRO = new AmqpTimestampFW();
    private AmqpStringFW groupIdRO = new AmqpStringFW();
    private AmqpSequenceNoFW groupSequenceRO = new AmqpSequenceNoFW();
    private AmqpStringFW replyToGroupIdRO = new AmqpStringFW();

    /**
     * Parses the list header; length, fieldCount, fields and limit all come from it, so this class
     * adds only the per-field decoding on top.
     */
    private AmqpListFW amqpListRO = new AmqpListFW();

    /**
     * One presence bit per INDEX_ constant, set during wrap or tryWrap and cleared at the start of
     * each pass so a reused instance does not report fields from an earlier message.
     */
    private long bitmask;

    public StringFW messageId()
    {
        // Guarded only by a Java assertion, which runs only when assertions are enabled; without
        // them messageIdRO may be unwrapped or still point at an earlier message, so callers test
        // hasMessageId first.
        assert (bitmask & MASK_MESSAGE_ID) != 0L : "Field \"messageId\" is not set";
        return messageIdRO.get();
    }

    public boolean hasMessageId()
    {
        // True only if the last wrap found a non-marker byte at position 0 of the field list.
        return (bitmask & MASK_MESSAGE_ID) != 0L;
    }

    public BoundedOctetsFW userId()
    {
        // Same assert-only guard as messageId; the binary field comes back as bounded octets
        // rather than a string view.
        assert (bitmask & MASK_USER_ID) != 0L : "Field \"userId\" is not set";
        return userIdRO.get();
    }

    public boolean hasUserId()
    {
        return (bitmask & MASK_USER_ID) != 0L;
    }

    public StringFW to()
    {
        // to and replyTo are both decoded through AmqpAddressFW but exposed as StringFW.
        assert (bitmask & MASK_TO) != 0L : "Field \"to\" is not set";
        return toRO.get();
    }

    public boolean hasTo()
    {
        return (bitmask & MASK_TO) != 0L;
    }

    public StringFW subject()
    {
        // Check hasSubject first; the assert is the only guard.
        assert (bitmask & MASK_SUBJECT) != 0L : "Field \"subject\" is not set";
        return subjectRO.get();
    }

    public boolean hasSubject()
    {
        return (bitmask & MASK_SUBJECT) != 0L;
    }

    public StringFW replyTo()
    {
        assert (bitmask & MASK_REPLY_TO) != 0L : "Field \"replyTo\" is not set";
        return replyToRO.get();
    }

    public boolean hasReplyTo()
    {
        return (bitmask & MASK_REPLY_TO) != 0L;
    }

    public StringFW correlationId()
    {
        // Position 5; returned as a StringFW view read through AmqpStringFW, like messageId.
        assert (bitmask & MASK_CORRELATION_ID) != 0L : "Field \"correlationId\" is not set";
        return correlationIdRO.get();
    }

    public boolean hasCorrelationId()
    {
        return (bitmask & MASK_CORRELATION_ID) != 0L;
    }

    public StringFW contentType()
    {
        // contentType and contentEncoding are decoded through AmqpSymbolFW yet returned as
        // StringFW like the string fields.
        assert (bitmask & MASK_CONTENT_TYPE) != 0L : "Field \"contentType\" is not set";
        return contentTypeRO.get();
    }

    public boolean hasContentType()
    {
        return (bitmask & MASK_CONTENT_TYPE) != 0L;
    }

    public StringFW contentEncoding()
    {
        assert (bitmask & MASK_CONTENT_ENCODING) != 0L : "Field \"contentEncoding\" is not set";
        return contentEncodingRO.get();
    }

    public boolean hasContentEncoding()
    {
        return (bitmask & MASK_CONTENT_ENCODING) != 0L;
    }

    public long absoluteExpiryTime()
    {
        // Timestamp getters return a primitive long, so unlike the StringFW views the result needs
        // nothing from the buffer once returned.
        assert (bitmask & MASK_ABSOLUTE_EXPIRY_TIME) != 0L : "Field \"absoluteExpiryTime\" is not set";
        return absoluteExpiryTimeRO.get();
    }

    public boolean hasAbsoluteExpiryTime()
    {
        return (bitmask & MASK_ABSOLUTE_EXPIRY_TIME) != 0L;
    }

    public long creationTime()
    {
        assert (bitmask & MASK_CREATION_TIME) != 0L : "Field \"creationTime\" is not set";
        // Same assert-only guard; check hasCreationTime before calling.
        return creationTimeRO.get();
    }

    public boolean hasCreationTime()
    {
        return (bitmask & MASK_CREATION_TIME) != 0L;
    }

    public StringFW groupId()
    {
        assert (bitmask & MASK_GROUP_ID) != 0L : "Field \"groupId\" is not set";
        // Position 10, decoded through AmqpStringFW.
        return groupIdRO.get();
    }

    public boolean hasGroupId()
    {
        return (bitmask & MASK_GROUP_ID) != 0L;
    }

    public long groupSequence()
    {
        assert (bitmask & MASK_GROUP_SEQUENCE) != 0L : "Field \"groupSequence\" is not set";
        // Decoded through AmqpSequenceNoFW and returned as a primitive long.
        return groupSequenceRO.get();
    }

    public boolean hasGroupSequence()
    {
        return (bitmask & MASK_GROUP_SEQUENCE) != 0L;
    }

    public StringFW replyToGroupId()
    {
        assert (bitmask & MASK_REPLY_TO_GROUP_ID) != 0L : "Field \"replyToGroupId\" is not set";
        // Last position, 12; its bit is the highest one bitmask can hold, value 4096.
        return replyToGroupIdRO.get();
    }

    public boolean hasReplyToGroupId()
    {
        return (bitmask & MASK_REPLY_TO_GROUP_ID) != 0L;
    }

    @Override
    public int length()
    {
        // Delegates to the inner list flyweight, so the value is what the list header parsed by
        // wrap gives, not a sum over decoded fields.
        return amqpListRO.get()
                .length();
    }

    @Override
    public int fieldCount()
    {
        // The count the list header declares, which may be below thirteen; positions past it are
        // never visited by wrap, so their bits stay clear and has reports false.
        return amqpListRO.get()
                .fieldCount();
    }

    @Override
    public DirectBuffer fields()
    {
        // Buffer over only the encoded field bytes; the loops in wrap and tryWrap read it starting
        // at offset 0.
        return amqpListRO.get()
                .fields();
    }

    @Override
    public AmqpMessagePropertiesFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Base wrap runs first to record buffer and bounds; the inner list is then wrapped at the
        // same offset, since the properties value is the whole list.
        super.wrap(buffer, offset, maxLimit);

        amqpListRO.wrap(buffer, offset, maxLimit);

        // limit() is overridden to return amqpListRO's limit, so it is only meaningful after the
        // list wrap above; it is checked against maxLimit before any field byte is read.
        final int limit = limit();
        checkLimit(limit, maxLimit);
        final int fieldCount = fieldCount();
        // Cleared before the loop so only fields found in this buffer carry a bit.
        bitmask = 0L;

        // fieldLimit is a running offset into fieldsBuffer: a present field moves it to its
        // sub-flyweight's limit, an absent one moves it by one byte.
        final DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;
        int field = 0;

        for (; field < fieldCount; field++)
        {
            // At least one byte must fit before each position so the marker test below can read
            // it.
            checkLimit(fieldLimit + MISSING_FIELD_BYTE_SIZE, limit);
            // The position picks the sub-flyweight. Example: marker bytes at positions 0 and 1
            // then an encoded to field move fieldLimit 0 to 1 to 2, toRO wraps at 2, fieldLimit
            // becomes toRO's limit and bitmask becomes 4. Positions above 12 match no case, so
            // they set no bit and leave fieldLimit unchanged.
            switch (field)
            {
            case INDEX_MESSAGE_ID:
                // Any byte other than the marker starts an encoded field, which the sub-flyweight
                // decodes from this offset.
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    messageIdRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    // The next position starts where this field ends, so each offset depends on
                    // every earlier field having been decoded in order.
                    fieldLimit = messageIdRO.limit();
                    bitmask |= MASK_MESSAGE_ID;
                }
                else
                {
                    // An absent field is exactly the one marker byte, so the next position follows
                    // directly.
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_USER_ID:
                // Position 1; a present value sets the bit with value 2.
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    userIdRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = userIdRO.limit();
                    bitmask |= MASK_USER_ID;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            // Position 2; a present value sets the bit with value 4.
            case INDEX_TO:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    toRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = toRO.limit();
                    bitmask |= MASK_TO;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            // Position 3; a present value sets the bit with value 8.
            case INDEX_SUBJECT:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    subjectRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = subjectRO.limit();
                    bitmask |= MASK_SUBJECT;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            // Position 4; a present value sets the bit with value 16.
            case INDEX_REPLY_TO:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    replyToRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = replyToRO.limit();
                    bitmask |= MASK_REPLY_TO;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            // Position 5; a present value sets the bit with value 32.
            case INDEX_CORRELATION_ID:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    correlationIdRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = correlationIdRO.limit();
                    bitmask |= MASK_CORRELATION_ID;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            // Position 6; a present value sets the bit with value 64.
            case INDEX_CONTENT_TYPE:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    contentTypeRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = contentTypeRO.limit();
                    bitmask |= MASK_CONTENT_TYPE;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            // Position 7; a present value sets the bit with value 128.
            case INDEX_CONTENT_ENCODING:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    contentEncodingRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = contentEncodingRO.limit();
                    bitmask |= MASK_CONTENT_ENCODING;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            // Position 8; a present value sets the bit with value 256.
            case INDEX_ABSOLUTE_EXPIRY_TIME:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    absoluteExpiryTimeRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = absoluteExpiryTimeRO.limit();
                    bitmask |= MASK_ABSOLUTE_EXPIRY_TIME;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            // Position 9; a present value sets the bit with value 512.
            case INDEX_CREATION_TIME:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    creationTimeRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = creationTimeRO.limit();
                    bitmask |= MASK_CREATION_TIME;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            // Position 10; a present value sets the bit with value 1024.
            case INDEX_GROUP_ID:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    groupIdRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = groupIdRO.limit();
                    bitmask |= MASK_GROUP_ID;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            // Position 11; a present value sets the bit with value 2048.
            case INDEX_GROUP_SEQUENCE:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    groupSequenceRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = groupSequenceRO.limit();
                    bitmask |= MASK_GROUP_SEQUENCE;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            // Position 12; a present value sets the bit with value 4096.
            case INDEX_REPLY_TO_GROUP_ID:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    replyToGroupIdRO.wrap(fieldsBuffer, fieldLimit, maxLimit);
                    fieldLimit = replyToGroupIdRO.limit();
                    bitmask |= MASK_REPLY_TO_GROUP_ID;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            }
        }
        // The total bytes consumed by all fields must not pass limit; this is the last check
        // before the view is returned.
        checkLimit(fieldLimit, limit);
        return this;
    }

    @Override
    public AmqpMessagePropertiesFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Mirrors wrap step for step but reports every failed bound or sub-flyweight decode by
        // returning null instead of calling checkLimit or wrap.
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        // The list header must also parse; its limit is needed for every check that follows.
        if (amqpListRO.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        final int limit = limit();
        // Same bound that wrap enforces with checkLimit, written as a comparison so failure gives
        // null.
        if (limit > maxLimit)
        {
            return null;
        }

        final int fieldCount = fieldCount();
        // Reached only after the header checks pass; on a null return earlier, bitmask still holds
        // the previous wrap's bits, and on a null inside the loop it holds bits for fields decoded
        // before the failure, so has results are not meaningful after null.
        bitmask = 0L;

        final DirectBuffer fieldsBuffer = fields();
        int fieldLimit = 0;
        int field = 0;

        for (; field < fieldCount; field++)
        {
            // One byte must fit so the marker test can read it; otherwise the list is incomplete.
            if (fieldLimit + MISSING_FIELD_BYTE_SIZE > limit)
            {
                return null;
            }
            switch (field)
            {
            case INDEX_MESSAGE_ID:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    // A field that cannot be decoded within maxLimit fails the whole list; no
                    // partial result is returned.
                    if (messageIdRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = messageIdRO.limit();
                    bitmask |= MASK_MESSAGE_ID;
                }
                else
                {
                    // Absent field: step over the single marker byte.
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_USER_ID:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (userIdRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = userIdRO.limit();
                    bitmask |= MASK_USER_ID;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_TO:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (toRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = toRO.limit();
                    bitmask |= MASK_TO;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_SUBJECT:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (subjectRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = subjectRO.limit();
                    bitmask |= MASK_SUBJECT;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_REPLY_TO:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (replyToRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = replyToRO.limit();
                    bitmask |= MASK_REPLY_TO;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_CORRELATION_ID:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (correlationIdRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = correlationIdRO.limit();
                    bitmask |= MASK_CORRELATION_ID;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_CONTENT_TYPE:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (contentTypeRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = contentTypeRO.limit();
                    bitmask |= MASK_CONTENT_TYPE;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_CONTENT_ENCODING:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (contentEncodingRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = contentEncodingRO.limit();
                    bitmask |= MASK_CONTENT_ENCODING;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_ABSOLUTE_EXPIRY_TIME:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (absoluteExpiryTimeRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = absoluteExpiryTimeRO.limit();
                    bitmask |= MASK_ABSOLUTE_EXPIRY_TIME;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_CREATION_TIME:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (creationTimeRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = creationTimeRO.limit();
                    bitmask |= MASK_CREATION_TIME;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_GROUP_ID:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (groupIdRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = groupIdRO.limit();
                    bitmask |= MASK_GROUP_ID;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_GROUP_SEQUENCE:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (groupSequenceRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = groupSequenceRO.limit();
                    bitmask |= MASK_GROUP_SEQUENCE;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_REPLY_TO_GROUP_ID:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (replyToGroupIdRO.tryWrap(fieldsBuffer, fieldLimit, maxLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = replyToGroupIdRO.limit();
                    bitmask |= MASK_REPLY_TO_GROUP_ID;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            }
        }
        // The summed field bytes must not pass the list's limit, matching the final checkLimit in
        // wrap.
        if (fieldLimit > limit)
        {
            return null;
        }
        return this;
    }

    @Override
    public int limit()
    {
        // The list's end, not a value kept here; wrap and tryWrap call this only after amqpListRO
        // has been wrapped.
        return amqpListRO.limit();
    }

    @Override
    public String toString()
    {

        // All holders start null and only fields whose has test passes are read, so the getters'
        // asserts never fire while formatting.
        Object messageId = null;
        Object userId = null;
        Object to = null;
        Object subject = null;
        Object replyTo = null;
        Object correlationId = null;
        Object contentType = null;
        Object contentEncoding = null;
        Object absoluteExpiryTime = null;
        Object creationTime = null;
        Object groupId = null;
        Object groupSequence = null;
        Object replyToGroupId = null;

        final StringBuilder format = new StringBuilder();
        // Placeholder numbers are fixed per field, {1} to {13}, whatever is present, so all
        // thirteen values can always be passed positionally; MessageFormat ignores arguments the
        // pattern does not reference. With only subject present the result is
        // "AMQP_MESSAGE_PROPERTIES [bitmask=0x0000000000000008, subject=...]".
        format.append("AMQP_MESSAGE_PROPERTIES [bitmask={0}");

        if (hasMessageId())
        {
            format.append(", messageId={1}");
            messageId = messageId();
        }
        if (hasUserId())
        {
            format.append(", userId={2}");
            userId = userId();
        }
        if (hasTo())
        {
            format.append(", to={3}");
            to = to();
        }
        if (hasSubject())
        {
            format.append(", subject={4}");
            subject = subject();
        }
        if (hasReplyTo())
        {
            format.append(", replyTo={5}");
            replyTo = replyTo();
        }
        if (hasCorrelationId())
        {
            format.append(", correlationId={6}");
            correlationId = correlationId();
        }
        if (hasContentType())
        {
            format.append(", contentType={7}");
            contentType = contentType();
        }
        if (hasContentEncoding())
        {
            format.append(", contentEncoding={8}");
            contentEncoding = contentEncoding();
        }
        if (hasAbsoluteExpiryTime())
        {
            format.append(", absoluteExpiryTime={9}");
            // Timestamps are boxed to Long here, so MessageFormat formats them with the locale's
            // number format; 1500 prints as 1,500 under an English locale.
            absoluteExpiryTime = absoluteExpiryTime();
        }
        if (hasCreationTime())
        {
            format.append(", creationTime={10}");
            creationTime = creationTime();
        }
        if (hasGroupId())
        {
            format.append(", groupId={11}");
            groupId = groupId();
        }
        if (hasGroupSequence())
        {
            format.append(", groupSequence={12}");
            // Boxed like the timestamps, so the same locale number formatting applies.
            groupSequence = groupSequence();
        }
        if (hasReplyToGroupId())
        {
            format.append(", replyToGroupId={13}");
            replyToGroupId = replyToGroupId();
        }
        format.append("]");

        // bitmask is printed as 16 upper-case hex digits; with messageId and to present it reads
        // 0x0000000000000005.
        return MessageFormat.format(format.toString(),
                                    String.format("0x%016X", bitmask),
                                    messageId,
                                    userId,
                                    to,
                                    subject,
                                    replyTo,
                                    correlationId,
                                    contentType,
                                    contentEncoding,
                                    absoluteExpiryTime,
                                    creationTime,
                                    groupId,
                                    groupSequence,
                                    replyToGroupId);
    }

    /**
     * Appends fields to amqpListRW in call order; lastFieldSet lets each named setter first add
     * marker bytes for skipped earlier positions, so every value lands at its index.
     */
    public static final class Builder extends ListFW.Builder<AmqpMessagePropertiesFW>
    {
        /**
         * One reusable builder per field; each setter's lambda wraps its builder at the buffer,
         * offset and limit the list builder supplies and returns the encoded size.
         */
        private final AmqpStringFW.Builder messageIdRW = new AmqpStringFW.Builder();
        private final AmqpBinaryFW.Builder userIdRW = new AmqpBinaryFW.Builder();
        private final AmqpAddressFW.Builder toRW = new AmqpAddressFW.Builder();
        private final AmqpStringFW.Builder subjectRW = new AmqpStringFW.Builder();
        private final AmqpAddressFW.Builder replyToRW = new AmqpAddressFW.Builder();
        private final AmqpStringFW.Builder correlationIdRW = new AmqpStringFW.Builder();
        private final AmqpSymbolFW.Builder contentTypeRW = new AmqpSymbolFW.Builder();
        private final AmqpSymbolFW.Builder contentEncodingRW = new AmqpSymbolFW.Builder();
        private final AmqpTimestampFW.Builder absoluteExpiryTimeRW = new AmqpTimestampFW.Builder();
        private final AmqpTimestampFW.Builder creationTimeRW = new AmqpTimestampFW.Builder();
        private final AmqpStringFW.Builder groupIdRW = new AmqpStringFW.Builder();
        private final AmqpSequenceNoFW.Builder groupSequenceRW = new AmqpSequenceNoFW.Builder();
        private final AmqpStringFW.Builder replyToGroupIdRW = new AmqpStringFW.Builder();

        /**
         * Index of the last position written, -1 before any; setters and the default chain only
         * ever raise it, until wrap resets it.
         */
        private int lastFieldSet;

        private final AmqpListFW.Builder amqpListRW = new AmqpListFW.Builder();

        public Builder()
        {
            super(new AmqpMessagePropertiesFW());
            // Starting at -1 lets messageId, index 0, pass its order assert on a fresh builder.
            this.lastFieldSet = -1;
        }

        public AmqpMessagePropertiesFW.Builder messageId(
            StringFW messageId)
        {
            // Position 0 has nothing before it, so no marker fill is needed; a second call fails
            // the assert because lastFieldSet is then 0.
            assert lastFieldSet < INDEX_MESSAGE_ID : "Field \"messageId\" cannot be set out of order";
            // The lambda returns sizeof, the bytes the field took, which tells the list builder
            // how far to advance.
            amqpListRW.field((b, o, l) -> messageIdRW.wrap(b, o, l).set(messageId).build().sizeof());
            lastFieldSet = INDEX_MESSAGE_ID;
            return this;
        }

        public AmqpMessagePropertiesFW.Builder userId(
            BoundedOctetsFW userId)
        {
            assert lastFieldSet < INDEX_USER_ID : "Field \"userId\" cannot be set out of order";
            // If messageId was skipped, one marker byte is written for position 0 first so userId
            // lands at position 1.
            if (lastFieldSet < INDEX_MESSAGE_ID)
            {
                defaultMessageId();
            }
            amqpListRW.field((b, o, l) -> userIdRW.wrap(b, o, l).set(userId).build().sizeof());
            lastFieldSet = INDEX_USER_ID;
            return this;
        }

        public AmqpMessagePropertiesFW.Builder to(
            StringFW to)
        {
            assert lastFieldSet < INDEX_TO : "Field \"to\" cannot be set out of order";
            // defaultUserId itself fills messageId when needed, so every gap before position 2 is
            // closed by one call.
            if (lastFieldSet < INDEX_USER_ID)
            {
                defaultUserId();
            }
            amqpListRW.field((b, o, l) -> toRW.wrap(b, o, l).set(to).build().sizeof());
            lastFieldSet = INDEX_TO;
            return this;
        }

        public AmqpMessagePropertiesFW.Builder subject(
            StringFW subject)
        {
            assert lastFieldSet < INDEX_SUBJECT : "Field \"subject\" cannot be set out of order";
            // On a fresh builder this runs defaultTo, which calls defaultUserId, which calls
            // defaultMessageId: three marker bytes for positions 0 to 2, then subject, leaving
            // lastFieldSet at 3. After messageId alone, only two markers are written.
            if (lastFieldSet < INDEX_TO)
            {
                defaultTo();
            }
            amqpListRW.field((b, o, l) -> subjectRW.wrap(b, o, l).set(subject).build().sizeof());
            lastFieldSet = INDEX_SUBJECT;
            return this;
        }

        public AmqpMessagePropertiesFW.Builder replyTo(
            StringFW replyTo)
        {
            assert lastFieldSet < INDEX_REPLY_TO : "Field \"replyTo\" cannot be set out of order";
            // Fills any gap up to position 3 before replyTo is written at position 4.
            if (lastFieldSet < INDEX_SUBJECT)
            {
                defaultSubject();
            }
            amqpListRW.field((b, o, l) -> replyToRW.wrap(b, o, l).set(replyTo).build().sizeof());
            lastFieldSet = INDEX_REPLY_TO;
            return this;
        }

        public AmqpMessagePropertiesFW.Builder correlationId(
            StringFW correlationId)
        {
            assert lastFieldSet < INDEX_CORRELATION_ID : "Field \"correlationId\" cannot be set out of order";
            // Fills up to position 4 through the chain before correlationId at position 5.
            if (lastFieldSet < INDEX_REPLY_TO)
            {
                defaultReplyTo();
            }
            amqpListRW.field((b, o, l) -> correlationIdRW.wrap(b, o, l).set(correlationId).build().sizeof());
            lastFieldSet = INDEX_CORRELATION_ID;
            return this;
        }

        public AmqpMessagePropertiesFW.Builder contentType(
            StringFW contentType)
        {
            assert lastFieldSet < INDEX_CONTENT_TYPE : "Field \"contentType\" cannot be set out of order";
            // Fills up to position 5 before contentType at position 6.
            if (lastFieldSet < INDEX_CORRELATION_ID)
            {
                defaultCorrelationId();
            }
            amqpListRW.field((b, o, l) -> contentTypeRW.wrap(b, o, l).set(contentType).build().sizeof());
            lastFieldSet = INDEX_CONTENT_TYPE;
            return this;
        }

        public AmqpMessagePropertiesFW.Builder contentEncoding(
            StringFW contentEncoding)
        {
            assert lastFieldSet < INDEX_CONTENT_ENCODING : "Field \"contentEncoding\" cannot be set out of order";
            // Fills up to position 6 before contentEncoding at position 7.
            if (lastFieldSet < INDEX_CONTENT_TYPE)
            {
                defaultContentType();
            }
            amqpListRW.field((b, o, l) -> contentEncodingRW.wrap(b, o, l).set(contentEncoding).build().sizeof());
            lastFieldSet = INDEX_CONTENT_ENCODING;
            return this;
        }

        public AmqpMessagePropertiesFW.Builder absoluteExpiryTime(
            long absoluteExpiryTime)
        {
            // On a fresh builder the chain writes eight marker bytes, positions 0 to 7, before
            // this timestamp, and lastFieldSet ends at 8.
            assert lastFieldSet < INDEX_ABSOLUTE_EXPIRY_TIME : "Field \"absoluteExpiryTime\" cannot be set out of order";
            if (lastFieldSet < INDEX_CONTENT_ENCODING)
            {
                defaultContentEncoding();
            }
            amqpListRW.field((b, o, l) -> absoluteExpiryTimeRW.wrap(b, o, l).set(absoluteExpiryTime).build().sizeof());
            lastFieldSet = INDEX_ABSOLUTE_EXPIRY_TIME;
            return this;
        }

        public AmqpMessagePropertiesFW.Builder creationTime(
            long creationTime)
        {
            assert lastFieldSet < INDEX_CREATION_TIME : "Field \"creationTime\" cannot be set out of order";
            // Fills up to position 8 before creationTime at position 9.
            if (lastFieldSet < INDEX_ABSOLUTE_EXPIRY_TIME)
            {
                defaultAbsoluteExpiryTime();
            }
            amqpListRW.field((b, o, l) -> creationTimeRW.wrap(b, o, l).set(creationTime).build().sizeof());
            lastFieldSet = INDEX_CREATION_TIME;
            return this;
        }

        public AmqpMessagePropertiesFW.Builder groupId(
            StringFW groupId)
        {
            assert lastFieldSet < INDEX_GROUP_ID : "Field \"groupId\" cannot be set out of order";
            // Fills up to position 9 before groupId at position 10.
            if (lastFieldSet < INDEX_CREATION_TIME)
            {
                defaultCreationTime();
            }
            amqpListRW.field((b, o, l) -> groupIdRW.wrap(b, o, l).set(groupId).build().sizeof());
            lastFieldSet = INDEX_GROUP_ID;
            return this;
        }

        public AmqpMessagePropertiesFW.Builder groupSequence(
            long groupSequence)
        {
            assert lastFieldSet < INDEX_GROUP_SEQUENCE : "Field \"groupSequence\" cannot be set out of order";
            // Fills up to position 10 before groupSequence at position 11.
            if (lastFieldSet < INDEX_GROUP_ID)
            {
                defaultGroupId();
            }
            amqpListRW.field((b, o, l) -> groupSequenceRW.wrap(b, o, l).set(groupSequence).build().sizeof());
            lastFieldSet = INDEX_GROUP_SEQUENCE;
            return this;
        }

        public AmqpMessagePropertiesFW.Builder replyToGroupId(
            StringFW replyToGroupId)
        {
            // Position 12 is the last; once it is written no named setter can pass its assert
            // until the next wrap.
            assert lastFieldSet < INDEX_REPLY_TO_GROUP_ID : "Field \"replyToGroupId\" cannot be set out of order";
            if (lastFieldSet < INDEX_GROUP_SEQUENCE)
            {
                defaultGroupSequence();
            }
            amqpListRW.field((b, o, l) -> replyToGroupIdRW.wrap(b, o, l).set(replyToGroupId).build().sizeof());
            lastFieldSet = INDEX_REPLY_TO_GROUP_ID;
            return this;
        }

        /**
         * Reached only when lastFieldSet is -1, as every caller tests for that first; writes one
         * marker byte and marks position 0 as done.
         */
        private AmqpMessagePropertiesFW.Builder defaultMessageId()
        {
            amqpListRW.field(AmqpMessagePropertiesFW.Builder::missingField);
            lastFieldSet = INDEX_MESSAGE_ID;
            return this;
        }

        private AmqpMessagePropertiesFW.Builder defaultUserId()
        {
            // Each default first fills every earlier gap recursively, so marker bytes come out in
            // position order before this one.
            if (lastFieldSet < INDEX_MESSAGE_ID)
            {
                defaultMessageId();
            }
            amqpListRW.field(AmqpMessagePropertiesFW.Builder::missingField);
            lastFieldSet = INDEX_USER_ID;
            return this;
        }

        private AmqpMessagePropertiesFW.Builder defaultTo()
        {
            if (lastFieldSet < INDEX_USER_ID)
            {
                defaultUserId();
            }
            amqpListRW.field(AmqpMessagePropertiesFW.Builder::missingField);
            lastFieldSet = INDEX_TO;
            return this;
        }

        private AmqpMessagePropertiesFW.Builder defaultSubject()
        {
            if (lastFieldSet < INDEX_TO)
            {
                defaultTo();
            }
            amqpListRW.field(AmqpMessagePropertiesFW.Builder::missingField);
            lastFieldSet = INDEX_SUBJECT;
            return this;
        }

        private AmqpMessagePropertiesFW.Builder defaultReplyTo()
        {
            if (lastFieldSet < INDEX_SUBJECT)
            {
                defaultSubject();
            }
            amqpListRW.field(AmqpMessagePropertiesFW.Builder::missingField);
            lastFieldSet = INDEX_REPLY_TO;
            return this;
        }

        private AmqpMessagePropertiesFW.Builder defaultCorrelationId()
        {
            if (lastFieldSet < INDEX_REPLY_TO)
            {
                defaultReplyTo();
            }
            amqpListRW.field(AmqpMessagePropertiesFW.Builder::missingField);
            lastFieldSet = INDEX_CORRELATION_ID;
            return this;
        }

        private AmqpMessagePropertiesFW.Builder defaultContentType()
        {
            if (lastFieldSet < INDEX_CORRELATION_ID)
            {
                defaultCorrelationId();
            }
            amqpListRW.field(AmqpMessagePropertiesFW.Builder::missingField);
            lastFieldSet = INDEX_CONTENT_TYPE;
            return this;
        }

        private AmqpMessagePropertiesFW.Builder defaultContentEncoding()
        {
            if (lastFieldSet < INDEX_CONTENT_TYPE)
            {
                defaultContentType();
            }
            amqpListRW.field(AmqpMessagePropertiesFW.Builder::missingField);
            lastFieldSet = INDEX_CONTENT_ENCODING;
            return this;
        }

        private AmqpMessagePropertiesFW.Builder defaultAbsoluteExpiryTime()
        {
            if (lastFieldSet < INDEX_CONTENT_ENCODING)
            {
                defaultContentEncoding();
            }
            amqpListRW.field(AmqpMessagePropertiesFW.Builder::missingField);
            lastFieldSet = INDEX_ABSOLUTE_EXPIRY_TIME;
            return this;
        }

        private AmqpMessagePropertiesFW.Builder defaultCreationTime()
        {
            if (lastFieldSet < INDEX_ABSOLUTE_EXPIRY_TIME)
            {
                defaultAbsoluteExpiryTime();
            }
            amqpListRW.field(AmqpMessagePropertiesFW.Builder::missingField);
            lastFieldSet = INDEX_CREATION_TIME;
            return this;
        }

        private AmqpMessagePropertiesFW.Builder defaultGroupId()
        {
            if (lastFieldSet < INDEX_CREATION_TIME)
            {
                defaultCreationTime();
            }
            amqpListRW.field(AmqpMessagePropertiesFW.Builder::missingField);
            lastFieldSet = INDEX_GROUP_ID;
            return this;
        }

        /**
         * The deepest entry point, used only by replyToGroupId; no default is written for position
         * 12, since no later setter would call one.
         */
        private AmqpMessagePropertiesFW.Builder defaultGroupSequence()
        {
            if (lastFieldSet < INDEX_GROUP_ID)
            {
                defaultGroupId();
            }
            amqpListRW.field(AmqpMessagePropertiesFW.Builder::missingField);
            lastFieldSet = INDEX_GROUP_SEQUENCE;
            return this;
        }

        // Writes the single marker byte that stands for an absent field
        private static int missingField(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Returning one byte keeps the list builder's advance in step with the reader, which
            // skips exactly MISSING_FIELD_BYTE_SIZE for each marker.
            buffer.putByte(offset, MISSING_FIELD_BYTE);
            return MISSING_FIELD_BYTE_SIZE;
        }

        @Override
        public AmqpMessagePropertiesFW.Builder field(
            Flyweight.Builder.Visitor visitor)
        {
            // Raw appends bypass named setters, so they do no ordering or marker fill; setting
            // lastFieldSet to the final index makes any later named setter fail its assert when
            // assertions are enabled.
            amqpListRW.field(visitor);
            lastFieldSet = INDEX_REPLY_TO_GROUP_ID;
            return this;
        }

        @Override
        public AmqpMessagePropertiesFW.Builder fields(
            int fieldCount,
            Flyweight.Builder.Visitor visitor)
        {
            // Bulk append through a visitor, with the same lock against later named setters.
            amqpListRW.fields(fieldCount, visitor);
            lastFieldSet = INDEX_REPLY_TO_GROUP_ID;
            return this;
        }

        @Override
        public AmqpMessagePropertiesFW.Builder fields(
            int fieldCount,
            DirectBuffer buffer,
            int index,
            int length)
        {
            // Copies already-encoded field bytes along with their count, with the same lock
            // against named setters.
            amqpListRW.fields(fieldCount, buffer, index, length);
            lastFieldSet = INDEX_REPLY_TO_GROUP_ID;
            return this;
        }

        @Override
        public AmqpMessagePropertiesFW.Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            // Resets ordering so a reused builder starts again at position 0; the list builder is
            // rewrapped at the same offset so both write over one region.
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            amqpListRW.wrap(buffer, offset, maxLimit);
            return this;
        }

        @Override
        public AmqpMessagePropertiesFW build()
        {
            // The list builder finishes the list first; its limit becomes this builder's limit
            // before super.build() produces the result.
            limit(amqpListRW.build()
                            .limit());
            return super.build();
        }

    }

}
