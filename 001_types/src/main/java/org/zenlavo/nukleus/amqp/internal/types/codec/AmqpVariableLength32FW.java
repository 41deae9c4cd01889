/*
 * Reads and writes a header with a 32-bit length: a type constructor followed by a four-byte
 * big-endian unsigned length. The reader wraps the constructor at the given offset and reads the
 * length from wherever the constructor ends, so the length's position depends on the constructor's
 * encoded size. The nested Builder writes the constructor and then the length into a mutable
 * buffer, and it records which field was written last so the order can be asserted.
 */
package org.zenlavo.nukleus.amqp.internal.types.codec;

import java.nio.ByteOrder;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.amqp.internal.types.ArrayFW;
import org.zenlavo.nukleus.amqp.internal.types.Flyweight;

public final class AmqpVariableLength32FW extends Flyweight
{

   // constants
   public static final int FIELD_OFFSET_CONSTRUCTOR = 0;

   /**
    * This is zero because the length comes right after the constructor's limit rather than at a
    * fixed offset.
    */
   public static final int FIELD_OFFSET_LENGTH = 0;

   private static final int FIELD_SIZE_LENGTH = 4;

   private final AmqpTypeFW constructorRO = new AmqpTypeFW();

   @Override
   public int limit()
   {
      // A constructor ending at 11 gives a limit of 15.
      return constructorRO.limit() + FIELD_OFFSET_LENGTH + FIELD_SIZE_LENGTH;
   }

   // fields accessors
   public AmqpTypeFW constructor()
   {
      return constructorRO;
   }

   public long length()
   {
      // Masking gets back the unsigned value, so an int of -1 reads as 4294967295.
      return buffer().getInt(constructorRO.limit() + FIELD_OFFSET_LENGTH, ByteOrder.BIG_ENDIAN) & 0xFFFFFFFFL;
   }

   public AmqpVariableLength32FW wrap(
      DirectBuffer buffer,
      int offset,
      int maxLimit)
   {
      super.wrap(buffer, offset, maxLimit);
      // inner fields
      constructorRO.wrap(buffer, offset + FIELD_OFFSET_CONSTRUCTOR, maxLimit);
      // Makes sure the four length bytes after the constructor fit within maxLimit.
      checkLimit(limit(), maxLimit);
      return this;
   }

   public AmqpVariableLength32FW tryWrap(
      DirectBuffer buffer,
      int offset,
      int maxLimit)
   {
      // Returns null instead of throwing when either the constructor or the length would go past
      // maxLimit.
      if (null == super.tryWrap(buffer, offset, maxLimit))
      {
         return null;
      }
      if (null == constructorRO.tryWrap(buffer, offset + FIELD_OFFSET_CONSTRUCTOR, maxLimit))
      {
         return null;
      }
      if (limit() > maxLimit)
      {
         return null;
      }
      return this;
   }

   @Override
   public String toString()
   {
      return String.format("AMQP_VARIABLE_LENGTH32 [constructor=%s, length=%d]", constructor(), length());
   }

   public static final class Builder extends Flyweight.Builder<AmqpVariableLength32FW>
   {

      private static final int INDEX_CONSTRUCTOR = 0;

      private static final int INDEX_LENGTH = 1;

      private static final int FIELD_COUNT = 2;

      private final AmqpTypeFW.Builder constructorRW = new AmqpTypeFW.Builder();

      /**
       * Holds the index of the last field written, or -1 before any. The asserts use it to require
       * the constructor before the length and the length before build, but only when assertions
       * are enabled.
       */
      private int lastFieldSet = -1;

      public Builder()
      {
         super(new AmqpVariableLength32FW());
      }

      @Override
      public Builder wrap(
         MutableDirectBuffer buffer,
         int offset,
         int maxLimit)
      {
         super.wrap(buffer, offset, maxLimit);
         lastFieldSet = -1;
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

      public Builder constructor(
         Consumer<AmqpTypeFW.Builder> mutator)
      {
         assert lastFieldSet == -1;
         // The constructor is built in place at the current limit, and its absolute limit becomes
         // this builder's limit, so the length is written right after it.
         final AmqpTypeFW.Builder constructorRW = this.constructorRW.wrap(buffer(), limit(), maxLimit());
         mutator.accept(constructorRW);
         limit(constructorRW.build().limit());
         lastFieldSet = INDEX_CONSTRUCTOR;
         return this;
      }

      public Builder constructor(
         AmqpTypeFW field)
      {
         assert lastFieldSet == -1;
         // Copies an existing constructor's bytes as they are, after checking that they fit within
         // maxLimit.
         final int newLimit = limit() + field.sizeof();
         checkLimit(newLimit, maxLimit());
         buffer().putBytes(limit(), field.buffer(), field.offset(), field.sizeof());
         limit(newLimit);
         lastFieldSet = INDEX_CONSTRUCTOR;
         return this;
      }

      public Builder length(
         long value)
      {
         // The range is checked before the order assertion, so an invalid length always throws
         // IllegalArgumentException.
         if (value < 0L)
         {
            throw new IllegalArgumentException(String.format("Value %d too low for field \"length\"", value));
         }
         if (value > 4294967295L)
         {
            throw new IllegalArgumentException(String.format("Value %d too high for field \"length\"", value));
         }
         assert lastFieldSet == INDEX_CONSTRUCTOR;
         final int newLimit = limit() + FIELD_SIZE_LENGTH;
         checkLimit(newLimit, maxLimit());
         // The masked cast keeps all 32 bits: 3000000000 becomes a negative int but is written as
         // the same four bytes.
         buffer().putInt(limit(), (int) (value & 4294967295L), ByteOrder.BIG_ENDIAN);
         lastFieldSet = INDEX_LENGTH;
         limit(newLimit);
         return this;
      }

      @Override
      public AmqpVariableLength32FW build()
      {
         assert lastFieldSet == INDEX_LENGTH;
         // Clears the order state so the builder can be used for the next header.
         lastFieldSet = -1;
         return super.build();
      }
   }
}
