/*
 * Reads and writes an AMQP value header made of three fields in a row: a described section type, a
 * value type constructor, and a four-byte big-endian unsigned length. The reader places each
 * nested view at the limit of the one before it, so where a field sits depends on how large the
 * earlier fields are when encoded, not on fixed offsets. The nested Builder writes the same fields
 * in the same order into a mutable buffer and moves its limit forward after each one. The length
 * must be written before build().
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.nio.ByteOrder;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.ArrayFW;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpValueHeaderFW extends Flyweight
{

   // constants
   public static final int FIELD_OFFSET_SECTION_TYPE = 0;

   /**
    * The offsets are all zero because each field is placed relative to the previous field's limit,
    * not relative to the start of the header.
    */
   public static final int FIELD_OFFSET_VALUE_TYPE = 0;

   public static final int FIELD_OFFSET_VALUE_LENGTH = 0;

   private static final int FIELD_SIZE_VALUE_LENGTH = 4;

   /**
    * These nested views are reused, and every wrap moves them, so objects returned by
    * sectionType() and valueType() change when this flyweight is wrapped again.
    */
   private final AmqpDescribedTypeFW sectionTypeRO = new AmqpDescribedTypeFW();

   private final AmqpTypeFW valueTypeRO = new AmqpTypeFW();

   @Override
   public int limit()
   {
      // The header ends four bytes past the value type: a value type ending at 20 gives a limit of
      // 24. The result only means something after wrap has placed the nested views.
      return valueTypeRO.limit() + FIELD_OFFSET_VALUE_LENGTH + FIELD_SIZE_VALUE_LENGTH;
   }

   // fields accessors
   public AmqpDescribedTypeFW sectionType()
   {
      return sectionTypeRO;
   }

   public AmqpTypeFW valueType()
   {
      return valueTypeRO;
   }

   public long valueLength()
   {
      // The signed int is widened and masked to get back the unsigned 32-bit value, so bytes FF FF
      // FF FF read as -1 and become 4294967295.
      return buffer().getInt(valueTypeRO.limit() + FIELD_OFFSET_VALUE_LENGTH, ByteOrder.BIG_ENDIAN) & 0xFFFFFFFFL;
   }

   public AmqpValueHeaderFW wrap(
      DirectBuffer buffer,
      int offset,
      int maxLimit)
   {
      super.wrap(buffer, offset, maxLimit);
      // inner fields
      sectionTypeRO.wrap(buffer, offset + FIELD_OFFSET_SECTION_TYPE, maxLimit);
      // The value type starts where the section type ends, so the section type has to be wrapped
      // first.
      valueTypeRO.wrap(buffer, sectionTypeRO.limit() + FIELD_OFFSET_VALUE_TYPE, maxLimit);
      // The nested views check their own bounds; this step also catches a length field that would
      // run past maxLimit.
      checkLimit(limit(), maxLimit);
      return this;
   }

   public AmqpValueHeaderFW tryWrap(
      DirectBuffer buffer,
      int offset,
      int maxLimit)
   {
      // Works like wrap but returns null instead of throwing, stopping at the first field that
      // does not fit.
      if (null == super.tryWrap(buffer, offset, maxLimit))
      {
         return null;
      }
      if (null == sectionTypeRO.tryWrap(buffer, offset + FIELD_OFFSET_SECTION_TYPE, maxLimit))
      {
         return null;
      }
      if (null == valueTypeRO.tryWrap(buffer, sectionTypeRO.limit() + FIELD_OFFSET_VALUE_TYPE, maxLimit))
      {
         return null;
      }
      // This check covers the four-byte length field, which no nested view checks.
      if (limit() > maxLimit)
      {
         return null;
      }
      return this;
   }

   @Override
   public String toString()
   {
      return String.format(
         "AMQP_VALUE_HEADER [sectionType=%s, valueType=%s, valueLength=%d]", sectionType(), valueType(), valueLength());
   }

   public static final class Builder extends Flyweight.Builder<AmqpValueHeaderFW>
   {

      private static final int INDEX_SECTION_TYPE = 0;

      private static final int INDEX_VALUE_TYPE = 1;

      private static final int INDEX_VALUE_LENGTH = 2;

      private static final int FIELD_COUNT = 3;

      private final AmqpDescribedTypeFW.Builder sectionTypeRW = new AmqpDescribedTypeFW.Builder();

      private final AmqpTypeFW.Builder valueTypeRW = new AmqpTypeFW.Builder();

      /**
       * Holds the index of the last field written, or -1 before any field. The setter asserts use
       * it to enforce the order section type, value type, length, but only when assertions are
       * enabled.
       */
      private int lastFieldSet = -1;

      public Builder()
      {
         super(new AmqpValueHeaderFW());
      }

      @Override
      public Builder wrap(
         MutableDirectBuffer buffer,
         int offset,
         int maxLimit)
      {
         super.wrap(buffer, offset, maxLimit);
         lastFieldSet = -1;
         // Writing starts at the offset, and each field setter appends at limit().
         limit(offset);
         return this;
      }

      @Override
      public Builder wrap(
         ArrayFW.Builder<?, ?, ?> array)
      {
         super.wrap(array);
         lastFieldSet = -1;
         return this;
      }

      @Override
      public Builder rewrap()
      {
         super.rewrap();
         return this;
      }

      public Builder sectionType(
         Consumer<AmqpDescribedTypeFW.Builder> mutator)
      {
         assert lastFieldSet == -1;
         // The nested builder writes in place at the current limit. The limit of what it builds is
         // an absolute buffer position and becomes this builder's new limit.
         final AmqpDescribedTypeFW.Builder sectionTypeRW = this.sectionTypeRW.wrap(buffer(), limit(), maxLimit());
         mutator.accept(sectionTypeRW);
         limit(sectionTypeRW.build().limit());
         lastFieldSet = INDEX_SECTION_TYPE;
         return this;
      }

      public Builder sectionType(
         AmqpDescribedTypeFW field)
      {
         assert lastFieldSet == -1;
         // Copies the encoded bytes of a field that is already built, checking its size against
         // maxLimit before writing anything.
         final int newLimit = limit() + field.sizeof();
         checkLimit(newLimit, maxLimit());
         buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
         limit(newLimit);
         lastFieldSet = INDEX_SECTION_TYPE;
         return this;
      }

      public Builder valueType(
         Consumer<AmqpTypeFW.Builder> mutator)
      {
         assert lastFieldSet == INDEX_SECTION_TYPE;
         final AmqpTypeFW.Builder valueTypeRW = this.valueTypeRW.wrap(buffer(), limit(), maxLimit());
         mutator.accept(valueTypeRW);
         limit(valueTypeRW.build().limit());
         lastFieldSet = INDEX_VALUE_TYPE;
         return this;
      }

      public Builder valueType(
         AmqpTypeFW field)
      {
         assert lastFieldSet == INDEX_SECTION_TYPE;
         final int newLimit = limit() + field.sizeof();
         checkLimit(newLimit, maxLimit());
         buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
         limit(newLimit);
         lastFieldSet = INDEX_VALUE_TYPE;
         return this;
      }

      public Builder valueLength(
         long value)
      {
         // The range is checked before the order assertion, so an out-of-range value throws
         // whether or not assertions are enabled.
         if (value < 0L)
         {
            throw new IllegalArgumentException(String.format("Value %d too low for field \"valueLength\"", value));
         }
         if (value > 4294967295L)
         {
            throw new IllegalArgumentException(String.format("Value %d too high for field \"valueLength\"", value));
         }
         assert lastFieldSet == INDEX_VALUE_TYPE;
         final int newLimit = limit() + FIELD_SIZE_VALUE_LENGTH;
         checkLimit(newLimit, maxLimit());
         // Values above Integer.MAX_VALUE turn into negative ints after the cast but still produce
         // the right four bytes, so 4294967295 is written as FF FF FF FF.
         buffer().putInt(limit(), (int) (value & 4294967295L), ByteOrder.BIG_ENDIAN);
         lastFieldSet = INDEX_VALUE_LENGTH;
         limit(newLimit);
         return this;
      }

      @Override
      public AmqpValueHeaderFW build()
      {
         assert lastFieldSet == INDEX_VALUE_LENGTH;
         // Resets the order state so the same builder can start a new header.
         lastFieldSet = -1;
         return super.build();
      }
   }
}
