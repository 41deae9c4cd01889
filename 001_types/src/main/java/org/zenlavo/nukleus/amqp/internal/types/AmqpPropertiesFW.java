/*
 * Reads and writes a message-properties record laid out in a buffer as a 4-byte length, a 4-byte
 * field count and an 8-byte presence bitmask, all big-endian, followed by up to thirteen optional
 * fields packed in bit-index order with no per-field tags. Reading checks the header, then walks
 * bits 0 to 12 in order. It points the shared nested flyweights at each present variable-size
 * field and records the offsets of the fixed-size ones, so accessors return views over the buffer.
 * The Builder writes the same layout: wrap reserves the header, setters append fields in ascending
 * bit order while building a mask, and build stamps length, count and mask into the header.
 * Positions are implied only by the bits, so reader and writer must agree on the field order
 * exactly.
 */
package org.zenlavo.nukleus.amqp.internal.types;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.function.Consumer;

import org.agrona.BitUtil;
import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;

public final class AmqpPropertiesFW extends Flyweight
{
    /**
     * Each field has a bit index from 0 to 12, and its mask is 1L shifted left by that index. The
     * index also fixes where the field sits in the packed order, so renumbering a field changes
     * the layout that both wrap and the Builder depend on.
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
     * Header widths: the length and the field count are ints and the presence bitmask is a long,
     * giving a 16-byte header.
     */
    private static final int LENGTH_SIZE = BitUtil.SIZE_OF_INT;
    private static final int FIELD_COUNT_SIZE = BitUtil.SIZE_OF_INT;
    private static final int BIT_MASK_SIZE = BitUtil.SIZE_OF_LONG;
    /**
     * Byte widths of the three fixed-size fields. They are stored inline with no nested flyweight,
     * which is why wrap only records their offsets and the accessors read them directly from the
     * buffer.
     */
    private static final int FIELD_SIZE_ABSOLUTE_EXPIRY_TIME = Long.BYTES;
    private static final int FIELD_SIZE_CREATION_TIME = Long.BYTES;
    private static final int FIELD_SIZE_GROUP_SEQUENCE = Integer.BYTES;

    /**
     * Header offsets relative to the record start: length at 0, field count at 4, bitmask at 8,
     * and the first packed field at 16.
     */
    private static final int LENGTH_OFFSET = 0;
    private static final int FIELD_COUNT_OFFSET = LENGTH_OFFSET + LENGTH_SIZE;
    private static final int BIT_MASK_OFFSET = FIELD_COUNT_OFFSET + FIELD_COUNT_SIZE;
    private static final int FIRST_FIELD_OFFSET = BIT_MASK_OFFSET + BIT_MASK_SIZE;

    /**
     * Reusable read-only views for the variable-size fields. wrap re-points each present one at
     * its slot, and an accessor returns the same instance on every call, so a view only describes
     * the record from the most recent wrap of this object.
     */
    private AmqpMessageIdFW messageIdRO = new AmqpMessageIdFW();
    private AmqpBinaryFW userIdRO = new AmqpBinaryFW();
    private String8FW toRO = new String8FW();
    private String8FW subjectRO = new String8FW();
    private String8FW replyToRO = new String8FW();
    private AmqpMessageIdFW correlationIdRO = new AmqpMessageIdFW();
    private String8FW contentTypeRO = new String8FW();
    private String8FW contentEncodingRO = new String8FW();
    private String8FW groupIdRO = new String8FW();
    private String8FW replyToGroupIdRO = new String8FW();

    // buffer offsets of the fixed-size optional fields, indexed by field index
    private final int[] optionalOffsets = new int[13];

    private long bitmask;

    /**
     * Returns the view set up by the last wrap. The assert only runs when assertions are enabled,
     * so callers should test hasMessageId first.
     */
    public AmqpMessageIdFW messageId()
    {
        assert (bitmask() & MASK_MESSAGE_ID) != 0 : "Field \"messageId\" is not set";
        return messageIdRO;
    }

    /**
     * Reads the bitmask from the buffer on each call, so the answer reflects the current bytes
     * rather than a snapshot taken at wrap.
     */
    public boolean hasMessageId()
    {
        return (bitmask() & MASK_MESSAGE_ID) != 0;
    }

    /**
     * Returns the binary view for bit 1, with the same rule as messageId: check hasUserId before
     * relying on it.
     */
    public AmqpBinaryFW userId()
    {
        assert (bitmask() & MASK_USER_ID) != 0 : "Field \"userId\" is not set";
        return userIdRO;
    }

    public boolean hasUserId()
    {
        return (bitmask() & MASK_USER_ID) != 0;
    }

    /**
     * The string accessors for bits 2, 3, 4, 6, 7, 10 and 12 all return a String8FW view
     * positioned by wrap.
     */
    public String8FW to()
    {
        assert (bitmask() & MASK_TO) != 0 : "Field \"to\" is not set";
        return toRO;
    }

    public boolean hasTo()
    {
        return (bitmask() & MASK_TO) != 0;
    }

    public String8FW subject()
    {
        assert (bitmask() & MASK_SUBJECT) != 0 : "Field \"subject\" is not set";
        return subjectRO;
    }

    public boolean hasSubject()
    {
        return (bitmask() & MASK_SUBJECT) != 0;
    }

    public String8FW replyTo()
    {
        assert (bitmask() & MASK_REPLY_TO) != 0 : "Field \"replyTo\" is not set";
        return replyToRO;
    }

    public boolean hasReplyTo()
    {
        return (bitmask() & MASK_REPLY_TO) != 0;
    }

    /**
     * Returns a view that uses the same message-id encoding as messageId, read at bit 5.
     */
    public AmqpMessageIdFW correlationId()
    {
        assert (bitmask() & MASK_CORRELATION_ID) != 0 : "Field \"correlationId\" is not set";
        return correlationIdRO;
    }

    public boolean hasCorrelationId()
    {
        return (bitmask() & MASK_CORRELATION_ID) != 0;
    }

    public String8FW contentType()
    {
        assert (bitmask() & MASK_CONTENT_TYPE) != 0 : "Field \"contentType\" is not set";
        return contentTypeRO;
    }

    public boolean hasContentType()
    {
        return (bitmask() & MASK_CONTENT_TYPE) != 0;
    }

    public String8FW contentEncoding()
    {
        assert (bitmask() & MASK_CONTENT_ENCODING) != 0 : "Field \"contentEncoding\" is not set";
        return contentEncodingRO;
    }

    public boolean hasContentEncoding()
    {
        return (bitmask() & MASK_CONTENT_ENCODING) != 0;
    }

    /**
     * Reads 8 bytes big-endian at the offset wrap recorded for bit 8. If no wrap has seen this
     * bit, the array entry holds an earlier wrap's offset or 0.
     */
    public long absoluteExpiryTime()
    {
        assert (bitmask() & MASK_ABSOLUTE_EXPIRY_TIME) != 0 : "Field \"absoluteExpiryTime\" is not set";
        return buffer().getLong(optionalOffsets[INDEX_ABSOLUTE_EXPIRY_TIME], ByteOrder.BIG_ENDIAN);
    }

    public boolean hasAbsoluteExpiryTime()
    {
        return (bitmask() & MASK_ABSOLUTE_EXPIRY_TIME) != 0;
    }

    /**
     * Same as absoluteExpiryTime, but for bit 9, whose offset is recorded immediately after the
     * expiry time when both are present.
     */
    public long creationTime()
    {
        assert (bitmask() & MASK_CREATION_TIME) != 0 : "Field \"creationTime\" is not set";
        return buffer().getLong(optionalOffsets[INDEX_CREATION_TIME], ByteOrder.BIG_ENDIAN);
    }

    public boolean hasCreationTime()
    {
        return (bitmask() & MASK_CREATION_TIME) != 0;
    }

    public String8FW groupId()
    {
        assert (bitmask() & MASK_GROUP_ID) != 0 : "Field \"groupId\" is not set";
        return groupIdRO;
    }

    public boolean hasGroupId()
    {
        return (bitmask() & MASK_GROUP_ID) != 0;
    }

    /**
     * Reads a 4-byte big-endian int at the offset recorded for bit 11. This is the only 4-byte
     * fixed field.
     */
    public int groupSequence()
    {
        assert (bitmask() & MASK_GROUP_SEQUENCE) != 0 : "Field \"groupSequence\" is not set";
        return buffer().getInt(optionalOffsets[INDEX_GROUP_SEQUENCE], ByteOrder.BIG_ENDIAN);
    }

    public boolean hasGroupSequence()
    {
        return (bitmask() & MASK_GROUP_SEQUENCE) != 0;
    }

    public String8FW replyToGroupId()
    {
        assert (bitmask() & MASK_REPLY_TO_GROUP_ID) != 0 : "Field \"replyToGroupId\" is not set";
        return replyToGroupIdRO;
    }

    public boolean hasReplyToGroupId()
    {
        return (bitmask() & MASK_REPLY_TO_GROUP_ID) != 0;
    }

    /**
     * Returns the stored count that build writes as the number of set bits. wrap neither reads
     * this value nor compares it with the bitmask.
     */
    public int fieldCount()
    {
        return buffer().getInt(offset() + FIELD_COUNT_OFFSET, ByteOrder.BIG_ENDIAN);
    }

    /**
     * Reads header bytes 8 to 15 afresh on every call. All has and accessor checks share this
     * read, so they see the buffer as it is now.
     */
    private long bitmask()
    {
        return buffer().getLong(offset() + BIT_MASK_OFFSET, ByteOrder.BIG_ENDIAN);
    }

    /**
     * Checks the header bounds against maxLimit, then walks the fields in bit order from
     * offset+16, advancing fieldLimit past each present field. Nested wraps receive maxLimit
     * rather than this record's limit, and the total is compared with limit only after the walk.
     * Example: with bitmask 0x300, the offsets recorded are offset+16 and offset+24, and the walk
     * ends at offset+32, which must not pass offset+length.
     */
    @Override
    public AmqpPropertiesFW wrap(
            DirectBuffer buffer,
            int offset,
            int maxLimit)
    {
        super.wrap(buffer, offset, maxLimit);

        // The 4-byte length word must lie within maxLimit before limit() reads it.
        checkLimit(offset + LENGTH_OFFSET + LENGTH_SIZE, maxLimit);
        final int limit = limit();
        // The declared end, which is offset plus the stored length, must also fit within maxLimit.
        checkLimit(limit, maxLimit);

        // Read once, so the whole loop tests a single copy of the presence bits.
        final long bitmask = bitmask();

        // Fields start right after the 16-byte header. The cursor carries each field's end forward
        // as the next field's start, so an absent field takes no bytes.
        int fieldLimit = offset + FIRST_FIELD_OFFSET;

        // The bound 13 is the highest index, 12, plus one. Running the switch cases in index order
        // is what gives each field its position in the buffer.
        for (int field = 0; field < 13; field++)
        {
            switch(field)
            {
                case INDEX_MESSAGE_ID:
                    if ((bitmask & MASK_MESSAGE_ID) != 0L)
                    {
                        // The nested flyweight works out its own length from its encoding, and its
                        // limit becomes the start of the next field.
                        messageIdRO.wrap(buffer, fieldLimit, maxLimit);
                        fieldLimit = messageIdRO.limit();
                    }
                    break;
                case INDEX_USER_ID:
                    if ((bitmask & MASK_USER_ID) != 0L)
                    {
                        userIdRO.wrap(buffer, fieldLimit, maxLimit);
                        fieldLimit = userIdRO.limit();
                    }
                    break;
                case INDEX_TO:
                    if ((bitmask & MASK_TO) != 0L)
                    {
                        toRO.wrap(buffer, fieldLimit, maxLimit);
                        fieldLimit = toRO.limit();
                    }
                    break;
                case INDEX_SUBJECT:
                    if ((bitmask & MASK_SUBJECT) != 0L)
                    {
                        subjectRO.wrap(buffer, fieldLimit, maxLimit);
                        fieldLimit = subjectRO.limit();
                    }
                    break;
                case INDEX_REPLY_TO:
                    if ((bitmask & MASK_REPLY_TO) != 0L)
                    {
                        replyToRO.wrap(buffer, fieldLimit, maxLimit);
                        fieldLimit = replyToRO.limit();
                    }
                    break;
                case INDEX_CORRELATION_ID:
                    if ((bitmask & MASK_CORRELATION_ID) != 0L)
                    {
                        correlationIdRO.wrap(buffer, fieldLimit, maxLimit);
                        fieldLimit = correlationIdRO.limit();
                    }
                    break;
                case INDEX_CONTENT_TYPE:
                    if ((bitmask & MASK_CONTENT_TYPE) != 0L)
                    {
                        contentTypeRO.wrap(buffer, fieldLimit, maxLimit);
                        fieldLimit = contentTypeRO.limit();
                    }
                    break;
                case INDEX_CONTENT_ENCODING:
                    if ((bitmask & MASK_CONTENT_ENCODING) != 0L)
                    {
                        contentEncodingRO.wrap(buffer, fieldLimit, maxLimit);
                        fieldLimit = contentEncodingRO.limit();
                    }
                    break;
                case INDEX_ABSOLUTE_EXPIRY_TIME:
                    if ((bitmask & MASK_ABSOLUTE_EXPIRY_TIME) != 0L)
                    {
                        // Fixed-size fields have no view; the recorded offset is what
                        // absoluteExpiryTime() later reads from.
                        optionalOffsets[INDEX_ABSOLUTE_EXPIRY_TIME] = fieldLimit;
                        fieldLimit += FIELD_SIZE_ABSOLUTE_EXPIRY_TIME;
                    }
                    break;
                case INDEX_CREATION_TIME:
                    if ((bitmask & MASK_CREATION_TIME) != 0L)
                    {
                        optionalOffsets[INDEX_CREATION_TIME] = fieldLimit;
                        // Placed 8 bytes after the expiry time when both bits are set; otherwise
                        // it starts where the expiry time would have been.
                        fieldLimit += FIELD_SIZE_CREATION_TIME;
                    }
                    break;
                case INDEX_GROUP_ID:
                    if ((bitmask & MASK_GROUP_ID) != 0L)
                    {
                        groupIdRO.wrap(buffer, fieldLimit, maxLimit);
                        fieldLimit = groupIdRO.limit();
                    }
                    break;
                case INDEX_GROUP_SEQUENCE:
                    if ((bitmask & MASK_GROUP_SEQUENCE) != 0L)
                    {
                        // Records a 4-byte slot. With only this bit set, the slot is at offset+16
                        // and fieldLimit becomes offset+20.
                        optionalOffsets[INDEX_GROUP_SEQUENCE] = fieldLimit;
                        fieldLimit += FIELD_SIZE_GROUP_SEQUENCE;
                    }
                    break;
                case INDEX_REPLY_TO_GROUP_ID:
                    if ((bitmask & MASK_REPLY_TO_GROUP_ID) != 0L)
                    {
                        replyToGroupIdRO.wrap(buffer, fieldLimit, maxLimit);
                        fieldLimit = replyToGroupIdRO.limit();
                    }
                    break;
            }
        }

        // Fields may end before the declared limit but not past it, so trailing bytes inside the
        // stored length are accepted. This is the same test that tryWrap makes by returning null.
        checkLimit(fieldLimit, limit);

        return this;
    }

    /**
     * Makes the same walk as wrap, but each failed bound or failed nested tryWrap returns null
     * instead of reaching checkLimit. Views re-pointed before a failure stay re-pointed.
     */
    @Override
    public AmqpPropertiesFW tryWrap(
            DirectBuffer buffer,
            int offset,
            int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        // Same header test as wrap: the length word must fit before limit() reads it.
        if (offset + LENGTH_OFFSET + LENGTH_SIZE > maxLimit)
        {
            return null;
        }

        final int limit = limit();
        // A declared end beyond maxLimit means the record cannot be fully present.
        if (limit > maxLimit)
        {
            return null;
        }

        final long bitmask = bitmask();

        int fieldLimit = offset + FIRST_FIELD_OFFSET;

        for (int field = 0; field < 13; field++)
        {
            switch(field)
            {
                case INDEX_MESSAGE_ID:
                    if ((bitmask & MASK_MESSAGE_ID) != 0L)
                    {
                        // If any present field does not fit within maxLimit, the whole record is
                        // unreadable, so null is passed up.
                        if (messageIdRO.tryWrap(buffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = messageIdRO.limit();
                    }
                    break;
                case INDEX_USER_ID:
                    if ((bitmask & MASK_USER_ID) != 0L)
                    {
                        if (userIdRO.tryWrap(buffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = userIdRO.limit();
                    }
                    break;
                case INDEX_TO:
                    if ((bitmask & MASK_TO) != 0L)
                    {
                        if (toRO.tryWrap(buffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = toRO.limit();
                    }
                    break;
                case INDEX_SUBJECT:
                    if ((bitmask & MASK_SUBJECT) != 0L)
                    {
                        if (subjectRO.tryWrap(buffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = subjectRO.limit();
                    }
                    break;
                case INDEX_REPLY_TO:
                    if ((bitmask & MASK_REPLY_TO) != 0L)
                    {
                        if (replyToRO.tryWrap(buffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = replyToRO.limit();
                    }
                    break;
                case INDEX_CORRELATION_ID:
                    if ((bitmask & MASK_CORRELATION_ID) != 0L)
                    {
                        if (correlationIdRO.tryWrap(buffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = correlationIdRO.limit();
                    }
                    break;
                case INDEX_CONTENT_TYPE:
                    if ((bitmask & MASK_CONTENT_TYPE) != 0L)
                    {
                        if (contentTypeRO.tryWrap(buffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = contentTypeRO.limit();
                    }
                    break;
                case INDEX_CONTENT_ENCODING:
                    if ((bitmask & MASK_CONTENT_ENCODING) != 0L)
                    {
                        if (contentEncodingRO.tryWrap(buffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = contentEncodingRO.limit();
                    }
                    break;
                case INDEX_ABSOLUTE_EXPIRY_TIME:
                    if ((bitmask & MASK_ABSOLUTE_EXPIRY_TIME) != 0L)
                    {
                        // Fixed-size offsets are recorded here without a bound check. Only the
                        // final comparison with limit covers these bytes.
                        optionalOffsets[INDEX_ABSOLUTE_EXPIRY_TIME] = fieldLimit;
                        fieldLimit += FIELD_SIZE_ABSOLUTE_EXPIRY_TIME;
                    }
                    break;
                case INDEX_CREATION_TIME:
                    if ((bitmask & MASK_CREATION_TIME) != 0L)
                    {
                        optionalOffsets[INDEX_CREATION_TIME] = fieldLimit;
                        fieldLimit += FIELD_SIZE_CREATION_TIME;
                    }
                    break;
                case INDEX_GROUP_ID:
                    if ((bitmask & MASK_GROUP_ID) != 0L)
                    {
                        if (groupIdRO.tryWrap(buffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = groupIdRO.limit();
                    }
                    break;
                case INDEX_GROUP_SEQUENCE:
                    if ((bitmask & MASK_GROUP_SEQUENCE) != 0L)
                    {
                        optionalOffsets[INDEX_GROUP_SEQUENCE] = fieldLimit;
                        fieldLimit += FIELD_SIZE_GROUP_SEQUENCE;
                    }
                    break;
                case INDEX_REPLY_TO_GROUP_ID:
                    if ((bitmask & MASK_REPLY_TO_GROUP_ID) != 0L)
                    {
                        if (replyToGroupIdRO.tryWrap(buffer, fieldLimit, maxLimit) == null)
                        {
                            return null;
                        }
                        fieldLimit = replyToGroupIdRO.limit();
                    }
                    break;
            }
        }

        // Returns null when the packed fields run past the length stored in the header.
        if (fieldLimit > limit)
        {
            return null;
        }

        return this;
    }

    /**
     * The stored length counts the header too. A record with only groupSequence set has length 20,
     * so its limit is offset+20.
     */
    @Override
    public int limit()
    {
        return offset() + buffer().getInt(offset() + LENGTH_OFFSET, ByteOrder.BIG_ENDIAN);
    }

    /**
     * Builds a MessageFormat pattern that holds placeholders only for present fields, while all
     * fourteen arguments are always passed; null arguments that no placeholder names are ignored.
     * The bitmask is passed already formatted as 16 hex digits, for example 0x0000000000000005
     * when messageId and to are set.
     */
    @Override
    public String toString()
    {
        final long bitmask = bitmask();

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

        StringBuilder format = new StringBuilder();
        format.append("AMQP_PROPERTIES [bitmask={0}");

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
            // The two time values become boxed Longs. MessageFormat renders numbers with the
            // default locale's number format, so they can appear with grouping separators.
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
            // groupSequence is boxed as an Integer and is formatted the same way as the time
            // values.
            groupSequence = groupSequence();
        }

        if (hasReplyToGroupId())
        {
            format.append(", replyToGroupId={13}");
            replyToGroupId = replyToGroupId();
        }

        format.append("]");

        // Argument position k matches placeholder {k}: position 0 is the bitmask, and the field
        // with bit index i maps to {i+1}.
        return MessageFormat.format(format.toString(), String.format("0x%016X", bitmask),
                messageId, userId, to, subject, replyTo, correlationId, contentType, contentEncoding, absoluteExpiryTime,
                creationTime, groupId, groupSequence, replyToGroupId);
    }

    /**
     * Writes a record by appending fields after a reserved header. fieldsMask records which bits
     * have been set, and it drives both the order asserts and the header that build writes.
     * Calling wrap again clears the mask, so one builder can be reused.
     */
    public static final class Builder extends Flyweight.Builder<AmqpPropertiesFW>
    {
        /**
         * Reusable nested builders. Each is re-wrapped at the current limit whenever its field is
         * set, so it always writes where the previous field ended.
         */
        private final AmqpMessageIdFW.Builder messageIdRW = new AmqpMessageIdFW.Builder();
        private final AmqpBinaryFW.Builder userIdRW = new AmqpBinaryFW.Builder();
        private final String8FW.Builder toRW = new String8FW.Builder();
        private final String8FW.Builder subjectRW = new String8FW.Builder();
        private final String8FW.Builder replyToRW = new String8FW.Builder();
        private final AmqpMessageIdFW.Builder correlationIdRW = new AmqpMessageIdFW.Builder();
        private final String8FW.Builder contentTypeRW = new String8FW.Builder();
        private final String8FW.Builder contentEncodingRW = new String8FW.Builder();
        private final String8FW.Builder groupIdRW = new String8FW.Builder();
        private final String8FW.Builder replyToGroupIdRW = new String8FW.Builder();

        /**
         * Bits of the fields written since the last wrap. build stores it as the bitmask and its
         * bit count as the field count.
         */
        private long fieldsMask;

        public Builder()
        {
            super(new AmqpPropertiesFW());
        }

        /**
         * The assert passes only when no bit at this field's index or above is set, because ~(MASK
         * - 1) keeps the bits from the field's own index upward. The method then copies
         * value.sizeof() bytes from the given flyweight once they fit before maxLimit, so value
         * must already be a complete encoding.
         */
        public Builder messageId(AmqpMessageIdFW value)
        {
            assert (fieldsMask & ~(MASK_MESSAGE_ID - 1)) == 0 : "Field \"messageId\" cannot be set out of order";
            int newLimit = limit() + value.sizeof();
            checkLimit(newLimit, maxLimit());
            // The copy is written at the current limit, before the limit moves, so it lands
            // directly after the header or after the previous field.
            buffer().putBytes(limit(), value.buffer(), value.offset(), value.sizeof());
            fieldsMask |= MASK_MESSAGE_ID;
            limit(newLimit);
            return this;
        }

        /**
         * The mutator writes straight into this buffer at the current limit through the nested
         * builder. The limit then moves to the end of the nested build().
         */
        public Builder messageId(Consumer<AmqpMessageIdFW.Builder> mutator)
        {
            assert (fieldsMask & ~(MASK_MESSAGE_ID - 1)) == 0 : "Field \"messageId\" cannot be set out of order";
            final AmqpMessageIdFW.Builder messageIdRW = this.messageIdRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(messageIdRW);
            fieldsMask |= MASK_MESSAGE_ID;
            limit(messageIdRW.build().limit());
            fieldsMask |= MASK_MESSAGE_ID;
            return this;
        }

        /**
         * Copies an already encoded binary value byte for byte, in the same way as
         * messageId(AmqpMessageIdFW).
         */
        public Builder userId(AmqpBinaryFW value)
        {
            assert (fieldsMask & ~(MASK_USER_ID - 1)) == 0 : "Field \"userId\" cannot be set out of order";
            int newLimit = limit() + value.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), value.buffer(), value.offset(), value.sizeof());
            fieldsMask |= MASK_USER_ID;
            limit(newLimit);
            return this;
        }

        /**
         * Same pattern as the messageId mutator, at bit 1.
         */
        public Builder userId(Consumer<AmqpBinaryFW.Builder> mutator)
        {
            assert (fieldsMask & ~(MASK_USER_ID - 1)) == 0 : "Field \"userId\" cannot be set out of order";
            final AmqpBinaryFW.Builder userIdRW = this.userIdRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(userIdRW);
            fieldsMask |= MASK_USER_ID;
            limit(userIdRW.build().limit());
            fieldsMask |= MASK_USER_ID;
            return this;
        }

        /**
         * Re-wraps toRW at the current write position, so each public to setter starts the string
         * where the last field ended.
         */
        private String8FW.Builder to()
        {
            return toRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder to(
                String value)
        {
            // Example of the order check: MASK_TO is 4, so ~(4 - 1) clears bits 0 and 1. If
            // subject (bit 3, value 8) is already set, 8 & ~3 is 8 and the assert fails; a second
            // call to to fails on bit 2 itself.
            assert (fieldsMask & ~(MASK_TO - 1)) == 0 : "Field \"to\" is already set or subsequent fields are already set";

            final String8FW.Builder toRW = to();
            // The nested builder encodes the Java string as UTF-8.
            toRW.set(value, StandardCharsets.UTF_8);

            fieldsMask |= MASK_TO;
            // The limit follows the end of the nested build, which is where the next field will be
            // written.
            limit(toRW.build().limit());

            return this;
        }

        /**
         * Calls set(value) through the raw Flyweight.Builder type to place an existing String8FW
         * at the current position.
         */
        public Builder to(
                String8FW value)
        {
            assert (fieldsMask & ~(MASK_TO - 1)) == 0 : "Field \"to\" is already set or subsequent fields are already set";

            final String8FW.Builder toRW = to();
            ((Flyweight.Builder) toRW).set(value);

            fieldsMask |= MASK_TO;
            limit(toRW.build().limit());

            return this;
        }

        /**
         * Passes the byte range of length bytes starting at offset in buffer to the nested builder
         * as the string's content.
         */
        public Builder to(
                DirectBuffer buffer,
                int offset,
                int length)
        {
            assert (fieldsMask & ~(MASK_TO - 1)) == 0 : "Field \"to\" is already set or subsequent fields are already set";

            final String8FW.Builder toRW = to();
            toRW.set(buffer, offset, length);

            fieldsMask |= MASK_TO;
            limit(toRW.build().limit());

            return this;
        }

        /**
         * Same pattern as to, for bit 3. Like the other string fields, it has three setter forms:
         * a Java string, an existing String8FW, or a byte range.
         */
        private String8FW.Builder subject()
        {
            return subjectRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder subject(
                String value)
        {
            // Rejects the call once subject, replyTo or any later field has been written.
            assert (fieldsMask & ~(MASK_SUBJECT - 1)) == 0 : "Field \"subject\" is already set or subsequent fields are already set";

            final String8FW.Builder subjectRW = subject();
            subjectRW.set(value, StandardCharsets.UTF_8);

            fieldsMask |= MASK_SUBJECT;
            limit(subjectRW.build().limit());

            return this;
        }

        public Builder subject(
                String8FW value)
        {
            assert (fieldsMask & ~(MASK_SUBJECT - 1)) == 0 : "Field \"subject\" is already set or subsequent fields are already set";

            final String8FW.Builder subjectRW = subject();
            ((Flyweight.Builder) subjectRW).set(value);

            fieldsMask |= MASK_SUBJECT;
            limit(subjectRW.build().limit());

            return this;
        }

        public Builder subject(
                DirectBuffer buffer,
                int offset,
                int length)
        {
            assert (fieldsMask & ~(MASK_SUBJECT - 1)) == 0 : "Field \"subject\" is already set or subsequent fields are already set";

            final String8FW.Builder subjectRW = subject();
            subjectRW.set(buffer, offset, length);

            fieldsMask |= MASK_SUBJECT;
            limit(subjectRW.build().limit());

            return this;
        }

        private String8FW.Builder replyTo()
        {
            return replyToRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder replyTo(
                String value)
        {
            // Bit 4: allowed only while bits 4 to 12 are all clear.
            assert (fieldsMask & ~(MASK_REPLY_TO - 1)) == 0 : "Field \"replyTo\" is already set or subsequent fields are already set";

            final String8FW.Builder replyToRW = replyTo();
            replyToRW.set(value, StandardCharsets.UTF_8);

            fieldsMask |= MASK_REPLY_TO;
            limit(replyToRW.build().limit());

            return this;
        }

        public Builder replyTo(
                String8FW value)
        {
            assert (fieldsMask & ~(MASK_REPLY_TO - 1)) == 0 : "Field \"replyTo\" is already set or subsequent fields are already set";

            final String8FW.Builder replyToRW = replyTo();
            ((Flyweight.Builder) replyToRW).set(value);

            fieldsMask |= MASK_REPLY_TO;
            limit(replyToRW.build().limit());

            return this;
        }

        public Builder replyTo(
                DirectBuffer buffer,
                int offset,
                int length)
        {
            assert (fieldsMask & ~(MASK_REPLY_TO - 1)) == 0 : "Field \"replyTo\" is already set or subsequent fields are already set";

            final String8FW.Builder replyToRW = replyTo();
            replyToRW.set(buffer, offset, length);

            fieldsMask |= MASK_REPLY_TO;
            limit(replyToRW.build().limit());

            return this;
        }

        /**
         * Uses the same message-id encoding as messageId, at bit 5. Any string fields from bits 2
         * to 4 must already be written.
         */
        public Builder correlationId(AmqpMessageIdFW value)
        {
            assert (fieldsMask & ~(MASK_CORRELATION_ID - 1)) == 0 : "Field \"correlationId\" cannot be set out of order";
            int newLimit = limit() + value.sizeof();
            checkLimit(newLimit, maxLimit());
            buffer().putBytes(limit(), value.buffer(), value.offset(), value.sizeof());
            fieldsMask |= MASK_CORRELATION_ID;
            limit(newLimit);
            return this;
        }

        /**
         * Same mutator pattern as messageId, at bit 5.
         */
        public Builder correlationId(Consumer<AmqpMessageIdFW.Builder> mutator)
        {
            assert (fieldsMask & ~(MASK_CORRELATION_ID - 1)) == 0 : "Field \"correlationId\" cannot be set out of order";
            final AmqpMessageIdFW.Builder correlationIdRW = this.correlationIdRW.wrap(buffer(), limit(), maxLimit());
            mutator.accept(correlationIdRW);
            fieldsMask |= MASK_CORRELATION_ID;
            limit(correlationIdRW.build().limit());
            fieldsMask |= MASK_CORRELATION_ID;
            return this;
        }

        private String8FW.Builder contentType()
        {
            return contentTypeRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder contentType(
                String value)
        {
            // Bit 6: the assert rejects the call if contentType or any later field has already
            // been written.
            assert (fieldsMask & ~(MASK_CONTENT_TYPE - 1)) == 0 : "Field \"contentType\" is already set or subsequent fields are already set";

            final String8FW.Builder contentTypeRW = contentType();
            contentTypeRW.set(value, StandardCharsets.UTF_8);

            fieldsMask |= MASK_CONTENT_TYPE;
            limit(contentTypeRW.build().limit());

            return this;
        }

        public Builder contentType(
                String8FW value)
        {
            assert (fieldsMask & ~(MASK_CONTENT_TYPE - 1)) == 0 : "Field \"contentType\" is already set or subsequent fields are already set";

            final String8FW.Builder contentTypeRW = contentType();
            ((Flyweight.Builder) contentTypeRW).set(value);

            fieldsMask |= MASK_CONTENT_TYPE;
            limit(contentTypeRW.build().limit());

            return this;
        }

        public Builder contentType(
                DirectBuffer buffer,
                int offset,
                int length)
        {
            assert (fieldsMask & ~(MASK_CONTENT_TYPE - 1)) == 0 : "Field \"contentType\" is already set or subsequent fields are already set";

            final String8FW.Builder contentTypeRW = contentType();
            contentTypeRW.set(buffer, offset, length);

            fieldsMask |= MASK_CONTENT_TYPE;
            limit(contentTypeRW.build().limit());

            return this;
        }

        private String8FW.Builder contentEncoding()
        {
            return contentEncodingRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder contentEncoding(
                String value)
        {
            // Bit 7 is the last variable-size field before the two fixed-size time fields.
            assert (fieldsMask & ~(MASK_CONTENT_ENCODING - 1)) == 0 : "Field \"contentEncoding\" is already set or subsequent fields are already set";

            final String8FW.Builder contentEncodingRW = contentEncoding();
            contentEncodingRW.set(value, StandardCharsets.UTF_8);

            fieldsMask |= MASK_CONTENT_ENCODING;
            limit(contentEncodingRW.build().limit());

            return this;
        }

        public Builder contentEncoding(
                String8FW value)
        {
            assert (fieldsMask & ~(MASK_CONTENT_ENCODING - 1)) == 0 : "Field \"contentEncoding\" is already set or subsequent fields are already set";

            final String8FW.Builder contentEncodingRW = contentEncoding();
            ((Flyweight.Builder) contentEncodingRW).set(value);

            fieldsMask |= MASK_CONTENT_ENCODING;
            limit(contentEncodingRW.build().limit());

            return this;
        }

        public Builder contentEncoding(
                DirectBuffer buffer,
                int offset,
                int length)
        {
            assert (fieldsMask & ~(MASK_CONTENT_ENCODING - 1)) == 0 : "Field \"contentEncoding\" is already set or subsequent fields are already set";

            final String8FW.Builder contentEncodingRW = contentEncoding();
            contentEncodingRW.set(buffer, offset, length);

            fieldsMask |= MASK_CONTENT_ENCODING;
            limit(contentEncodingRW.build().limit());

            return this;
        }

        /**
         * Writes 8 bytes big-endian at the current limit once they fit. wrap later finds them by
         * recording the offset for bit 8.
         */
        public Builder absoluteExpiryTime(long value)
        {
            assert (fieldsMask & ~(MASK_ABSOLUTE_EXPIRY_TIME - 1)) == 0 : "Field \"absoluteExpiryTime\" cannot be set out of order";
            int newLimit = limit() + FIELD_SIZE_ABSOLUTE_EXPIRY_TIME;
            checkLimit(newLimit, maxLimit());
            // The value is written before the limit moves, so the write position is the end of the
            // previous field.
            buffer().putLong(limit(), value, ByteOrder.BIG_ENDIAN);
            fieldsMask |= MASK_ABSOLUTE_EXPIRY_TIME;
            limit(newLimit);
            return this;
        }

        /**
         * Bit 9, also 8 bytes. If absoluteExpiryTime was set, this sits directly after it.
         */
        public Builder creationTime(long value)
        {
            assert (fieldsMask & ~(MASK_CREATION_TIME - 1)) == 0 : "Field \"creationTime\" cannot be set out of order";
            int newLimit = limit() + FIELD_SIZE_CREATION_TIME;
            checkLimit(newLimit, maxLimit());
            buffer().putLong(limit(), value, ByteOrder.BIG_ENDIAN);
            fieldsMask |= MASK_CREATION_TIME;
            limit(newLimit);
            return this;
        }

        private String8FW.Builder groupId()
        {
            return groupIdRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder groupId(
                String value)
        {
            // Bit 10: the assert rejects the call if groupId, groupSequence or replyToGroupId has
            // already been written.
            assert (fieldsMask & ~(MASK_GROUP_ID - 1)) == 0 : "Field \"groupId\" is already set or subsequent fields are already set";

            final String8FW.Builder groupIdRW = groupId();
            groupIdRW.set(value, StandardCharsets.UTF_8);

            fieldsMask |= MASK_GROUP_ID;
            limit(groupIdRW.build().limit());

            return this;
        }

        public Builder groupId(
                String8FW value)
        {
            assert (fieldsMask & ~(MASK_GROUP_ID - 1)) == 0 : "Field \"groupId\" is already set or subsequent fields are already set";

            final String8FW.Builder groupIdRW = groupId();
            ((Flyweight.Builder) groupIdRW).set(value);

            fieldsMask |= MASK_GROUP_ID;
            limit(groupIdRW.build().limit());

            return this;
        }

        public Builder groupId(
                DirectBuffer buffer,
                int offset,
                int length)
        {
            assert (fieldsMask & ~(MASK_GROUP_ID - 1)) == 0 : "Field \"groupId\" is already set or subsequent fields are already set";

            final String8FW.Builder groupIdRW = groupId();
            groupIdRW.set(buffer, offset, length);

            fieldsMask |= MASK_GROUP_ID;
            limit(groupIdRW.build().limit());

            return this;
        }

        /**
         * Appends a 4-byte big-endian int. With only this field set, the record is 20 bytes and
         * the bitmask is 0x800.
         */
        public Builder groupSequence(int value)
        {
            assert (fieldsMask & ~(MASK_GROUP_SEQUENCE - 1)) == 0 : "Field \"groupSequence\" cannot be set out of order";
            int newLimit = limit() + FIELD_SIZE_GROUP_SEQUENCE;
            checkLimit(newLimit, maxLimit());
            buffer().putInt(limit(), value, ByteOrder.BIG_ENDIAN);
            fieldsMask |= MASK_GROUP_SEQUENCE;
            limit(newLimit);
            return this;
        }

        private String8FW.Builder replyToGroupId()
        {
            return replyToGroupIdRW.wrap(buffer(), limit(), maxLimit());
        }

        public Builder replyToGroupId(
                String value)
        {
            // Last field, bit 12. No higher bit exists, so the order assert only rejects a second
            // call.
            assert (fieldsMask & ~(MASK_REPLY_TO_GROUP_ID - 1)) == 0 : "Field \"replyToGroupId\" is already set or subsequent fields are already set";

            final String8FW.Builder replyToGroupIdRW = replyToGroupId();
            replyToGroupIdRW.set(value, StandardCharsets.UTF_8);

            fieldsMask |= MASK_REPLY_TO_GROUP_ID;
            limit(replyToGroupIdRW.build().limit());

            return this;
        }

        public Builder replyToGroupId(
                String8FW value)
        {
            assert (fieldsMask & ~(MASK_REPLY_TO_GROUP_ID - 1)) == 0 : "Field \"replyToGroupId\" is already set or subsequent fields are already set";

            final String8FW.Builder replyToGroupIdRW = replyToGroupId();
            ((Flyweight.Builder) replyToGroupIdRW).set(value);

            fieldsMask |= MASK_REPLY_TO_GROUP_ID;
            limit(replyToGroupIdRW.build().limit());

            return this;
        }

        public Builder replyToGroupId(
                DirectBuffer buffer,
                int offset,
                int length)
        {
            assert (fieldsMask & ~(MASK_REPLY_TO_GROUP_ID - 1)) == 0 : "Field \"replyToGroupId\" is already set or subsequent fields are already set";

            final String8FW.Builder replyToGroupIdRW = replyToGroupId();
            replyToGroupIdRW.set(buffer, offset, length);

            fieldsMask |= MASK_REPLY_TO_GROUP_ID;
            limit(replyToGroupIdRW.build().limit());

            return this;
        }

        /**
         * Clears fieldsMask so a reused builder starts empty, then skips the 16 header bytes,
         * which build fills in later. A buffer without room for the header fails the checkLimit
         * here.
         */
        @Override
        public Builder wrap(
                MutableDirectBuffer buffer,
                int offset,
                int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);

            fieldsMask = 0L;
            // Measured from the limit that super.wrap leaves, so field setters start writing 16
            // bytes in.
            int newLimit = limit() + FIRST_FIELD_OFFSET;
            checkLimit(newLimit, maxLimit());
            limit(newLimit);

            return this;
        }

        /**
         * Writes the header last, because the length and the mask are only known once all fields
         * are appended. Example: with absoluteExpiryTime and creationTime set, the length is 32,
         * the field count is 2 and the bitmask is 0x300.
         */
        @Override
        public AmqpPropertiesFW build()
        {
            // The length is measured from offset, so it includes the header itself. This matches
            // limit() on the reader side.
            buffer().putInt(offset() + LENGTH_OFFSET, limit() - offset(), ByteOrder.BIG_ENDIAN);
            // The count is the number of set bits, so it always agrees with the mask written on
            // the next line.
            buffer().putInt(offset() + FIELD_COUNT_OFFSET, Long.bitCount(fieldsMask), ByteOrder.BIG_ENDIAN);
            buffer().putLong(offset() + BIT_MASK_OFFSET, fieldsMask, ByteOrder.BIG_ENDIAN);

            return super.build();
        }
    }
}
