/*
 * Reads and writes an AMQP detach body as a list of up to three fields: a handle, an optional
 * closed flag and an optional error. tryWrap lets a nested AmqpListFW parse the list header, then
 * walks its fields buffer from offset 0, wrapping each present field in its own flyweight and
 * setting that field's bit in bitmask. A field that holds the single byte 0x40 is skipped as
 * absent. Accessors read through those flyweights, so their values last until the next wrap. The
 * builder appends fields in index order through an AmqpListFW builder, fills a skipped closed with
 * 0x40 when an error follows, and build takes the list's limit.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.text.MessageFormat;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;
import org.zenlavo.nukleus.amqp.internal.types.ListFW;

/*
 * This class represents an AMQP Detach frame
 *  <type name="detach" class="composite" source="list" provides="frame">
 *      <descriptor name="amqp:detach:list" code="0x00000000:0x00000016"/>
 *      <field name="handle" type="handle" mandatory="true"/>
 *      <field name="closed" type="boolean" default="false"/>
 *      <field name="error" type="error"/>
 *  </type>
 */
public final class AmqpDetachFW extends ListFW
{
    private static final int INDEX_HANDLE = 0;
    private static final long MASK_HANDLE = 1L << INDEX_HANDLE;
    private static final int INDEX_CLOSED = 1;
    private static final long MASK_CLOSED = 1L << INDEX_CLOSED;
    public static final int DEFAULT_VALUE_CLOSED = 0;
    private static final int INDEX_ERROR = 2;
    private static final long MASK_ERROR = 1L << INDEX_ERROR;
    /**
     * Marks an optional field left out in the middle of the list, so that later fields keep their
     * positions.
     */
    private static final byte MISSING_FIELD_BYTE = (byte) 0x40;
    private static final int MISSING_FIELD_BYTE_SIZE = 1;

    private AmqpHandleFW handleRO = new AmqpHandleFW();
    private AmqpBooleanFW closedRO = new AmqpBooleanFW();
    private AmqpErrorFW errorRO = new AmqpErrorFW();

    private AmqpListFW amqpListRO = new AmqpListFW();

    /**
     * Present-field set from the last tryWrap: bit i is set when field i was read as a value, not
     * as the 0x40 marker and not left out past fieldCount.
     */
    private long bitmask;

    public long handle()
    {
        // The check is an assert, so it runs only when assertions are enabled; otherwise, test
        // hasHandle first.
        assert (bitmask & MASK_HANDLE) != 0 : "Field \"handle\" is not set";
        return handleRO.get();
    }

    public boolean hasHandle()
    {
        return (bitmask & MASK_HANDLE) != 0L;
    }

    public int closed()
    {
        // An absent closed field reads as DEFAULT_VALUE_CLOSED, 0, instead of failing.
        return (bitmask & MASK_CLOSED) != 0L ? closedRO.get() : DEFAULT_VALUE_CLOSED;
    }

    public boolean hasClosed()
    {
        return (bitmask & MASK_CLOSED) != 0L;
    }

    public AmqpErrorFW error()
    {
        assert (bitmask & MASK_ERROR) != 0 : "Field \"error\" is not set";
        // The returned flyweight is shared, and the next tryWrap rewraps it.
        return errorRO;
    }

    public boolean hasError()
    {
        return (bitmask & MASK_ERROR) != 0L;
    }

    @Override
    public int length()
    {
        // Sizes and the fields buffer come from the nested list, which tryWrap must have wrapped
        // first.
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
    public AmqpDetachFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        if (tryWrap(buffer, offset, maxLimit) == null)
        {
            throw new IllegalArgumentException(String.format("no AMQP detach at offset=%d before maxLimit=%d", offset, maxLimit));
        }
        return this;
    }

    @Override
    public AmqpDetachFW tryWrap(
        final DirectBuffer buffer,
        final int offset,
        final int maxLimit)
    {
        if (super.tryWrap(buffer, offset, maxLimit) == null ||
            amqpListRO.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        final int fieldCount = fieldCount();
        final DirectBuffer fieldsBuffer = fields();
        // Field offsets below are relative to the fields buffer, which starts at 0, so its
        // capacity bounds every field.
        final int fieldsLimit = fieldsBuffer.capacity();

        bitmask = 0L;
        int fieldLimit = 0;
        for (int field = 0; field < fieldCount; field++)
        {
            // At least one byte must remain before any field, because the marker test reads a byte
            // directly.
            if (fieldLimit + 1 > fieldsLimit)
            {
                return null;
            }

            // Field indexes past INDEX_ERROR match no case and are not read.
            switch (field)
            {
            case INDEX_HANDLE:
                // The handle is mandatory, so it is wrapped without first testing for the 0x40
                // marker.
                if (handleRO.tryWrap(fieldsBuffer, fieldLimit, fieldsLimit) == null)
                {
                    return null;
                }
                fieldLimit = handleRO.limit();
                bitmask |= MASK_HANDLE;
                break;
            case INDEX_CLOSED:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (closedRO.tryWrap(fieldsBuffer, fieldLimit, fieldsLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = closedRO.limit();
                    bitmask |= MASK_CLOSED;
                }
                else
                {
                    // The marker is a single byte, so skipping it advances by one, and the field's
                    // bit stays clear in bitmask.
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            case INDEX_ERROR:
                if (fieldsBuffer.getByte(fieldLimit) != MISSING_FIELD_BYTE)
                {
                    if (errorRO.tryWrap(fieldsBuffer, fieldLimit, fieldsLimit) == null)
                    {
                        return null;
                    }
                    fieldLimit = errorRO.limit();
                    bitmask |= MASK_ERROR;
                }
                else
                {
                    fieldLimit += MISSING_FIELD_BYTE_SIZE;
                }
                break;
            }
        }

        return this;
    }

    @Override
    public int limit()
    {
        return amqpListRO.limit();
    }

    @Override
    public String toString()
    {
        Object handle = null;
        Object error = null;

        StringBuilder format = new StringBuilder();
        format.append("AMQP_DETACH [bitmask={0}");
        if (hasHandle())
        {
            format.append(", handle={1}");
            handle = handle();
        }
        format.append(", closed={2}");
        if (hasError())
        {
            format.append(", error={3}");
            error = error();
        }
        format.append("]");

        // MessageFormat fills {0} to {3} by position, so handle and error stay null when their
        // placeholder is not in the pattern. closed is always shown and falls back to the default.
        return MessageFormat.format(format.toString(), String.format("0x%016X", bitmask), handle, closed(), error);
    }

    public static final class Builder extends ListFW.Builder<AmqpDetachFW>
    {
        private final AmqpHandleFW.Builder handleRW = new AmqpHandleFW.Builder();
        private final AmqpBooleanFW.Builder closedRW = new AmqpBooleanFW.Builder();
        private final AmqpErrorFW.Builder errorRW = new AmqpErrorFW.Builder();

        private final AmqpListFW.Builder amqpListRW = new AmqpListFW.Builder();

        /**
         * Index of the last field written, -1 after wrap. The asserts compare against it to keep
         * the fields in list order.
         */
        private int lastFieldSet = -1;

        public Builder()
        {
            super(new AmqpDetachFW());
        }

        public Builder handle(
            long value)
        {
            // The order checks are assertions, so they run only when assertions are enabled.
            assert lastFieldSet < INDEX_HANDLE : "Field \"handle\" cannot be set out of order";
            // Each visitor writes one field at the offset the list builder gives it and returns
            // the bytes it wrote, as missingField does.
            amqpListRW.field((b, o, m) -> handleRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_HANDLE;
            return this;
        }

        public Builder closed(
            int value)
        {
            assert lastFieldSet < INDEX_CLOSED : "Field \"closed\" cannot be set out of order";
            // closed may follow only the handle, because the list is positional.
            assert lastFieldSet == INDEX_HANDLE : "Prior required field \"handle\" is not set";
            amqpListRW.field((b, o, m) -> closedRW.wrap(b, o, m).set(value).build().sizeof());
            lastFieldSet = INDEX_CLOSED;
            return this;
        }

        public Builder error(
            Consumer<AmqpErrorFW.Builder> mutator)
        {
            assert lastFieldSet < INDEX_ERROR : "Field \"error\" cannot be set out of order";
            // An error set right after the handle needs a placeholder in the closed slot, so
            // defaultClosed writes the 0x40 marker first. When closed is already set, this step is
            // skipped.
            if (lastFieldSet < INDEX_CLOSED)
            {
                defaultClosed();
            }
            amqpListRW.field((b, o, m) ->
            {
                AmqpErrorFW.Builder error = errorRW.wrap(b, o, m);
                mutator.accept(error);
                return error.build().sizeof();
            });
            lastFieldSet = INDEX_ERROR;
            return this;
        }

        private Builder defaultClosed()
        {
            assert lastFieldSet == INDEX_HANDLE : "Prior required field \"handle\" is not set";
            amqpListRW.field(Builder::missingField);
            lastFieldSet = INDEX_CLOSED;
            return this;
        }

        private static int missingField(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            buffer.putByte(offset, MISSING_FIELD_BYTE);
            return MISSING_FIELD_BYTE_SIZE;
        }

        @Override
        public Builder field(
            Flyweight.Builder.Visitor visitor)
        {
            // Raw fields skip the typed order checks and mark the builder as past the last typed
            // field, so any typed setter called afterwards fails its assertion.
            amqpListRW.field(visitor);
            lastFieldSet = INDEX_ERROR;
            return this;
        }

        @Override
        public Builder fields(
            int fieldCount,
            Flyweight.Builder.Visitor visitor)
        {
            amqpListRW.fields(fieldCount, visitor);
            lastFieldSet = INDEX_ERROR;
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
            lastFieldSet = INDEX_ERROR;
            return this;
        }

        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            lastFieldSet = -1;
            // The list builder is wrapped at the same offset as this builder, and build copies its
            // limit back.
            amqpListRW.wrap(buffer, offset, maxLimit);
            return this;
        }

        @Override
        public AmqpDetachFW build()
        {
            // handle is mandatory, so a detach with no fields fails this assertion before the list
            // is finished.
            assert lastFieldSet >= INDEX_HANDLE : "Required field \"handle\" is not set";
            limit(amqpListRW.build().limit());
            return super.build();
        }
    }
}
