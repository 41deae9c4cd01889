package org.zenlavo.nukleus.amqp.internal.types.codec;

public enum AmqpType
{
    /**
     * described  = %x00 descriptor value ;
     *               ; a descriptor is any single AMQP type
     *              / ...
     */
    DESCRIBED(0x00),

    /**
     * nullable = %x40 / ...
     * null     = %x40 ;
     */
    NULL(0x40),

    /**
     * boolean      = true / false / null
     * boolean-true  = %x56 %x01 ;
     * boolean-false = %x56 %x00 ;
     */
    BOOLEAN(0x56),

    /**
     * boolean-true  = %x41 ;
     */
    TRUE(0x41),

    /**
     * boolean-false = %x42 ;
     */
    FALSE(0x42),

    /**
     * ubyte = %x50 OCTET ;
     */
    UBYTE(0x50),

    /**
     * ushort = %x60 OCTET OCTET ;
     */
    USHORT(0x60),

    /**
     * uint   = %x70 OCTET OCTET OCTET OCTET ;
     */
    UINT4(0x70),

    /**
     * uint-small = %x52 OCTET ;
     */
    UINT1(0x52),

    /**
     * uint-zero  = %x43 ;
     */
    UINT0(0x43),

    /**
     * ulong = %x80 OCTET OCTET OCTET OCTET OCTET OCTET OCTET OCTET ;
     */
    ULONG8(0x80),

    /**
     * ulong-small = %x53 OCTET ;
     */
    ULONG1(0x53),

    /**
     * ulong-zero  = %x44 ;
     */
    ULONG0(0x44),

    /**
     * byte = %x51 OCTET ;
     */
    BYTE(0x51),

    /**
     * short = %x61 OCTET OCTET ;
     */
    SHORT(0x61),

    /**
     * int = %x71 OCTET OCTET OCTET OCTET ;
     */
    INT4(0x71),

    /**
     * int-small = %x54 OCTET ;
     */
    INT1(0x54),

    /**
     * long = %x81 OCTET OCTET OCTET OCTET OCTET OCTET OCTET OCTET ;
     */
    LONG8(0x81),

    /**
     * long-small = %x55 OCTET ;
     */
    LONG1(0x55),

    /**
     * float = %x72 OCTET OCTET OCTET OCTET ;
     */
    FLOAT(0x72),

    /**
     * double = %x82 OCTET OCTET OCTET OCTET
        OCTET OCTET OCTET OCTET ;
     */
    DOUBLE(0x82),

    /**
     * decimal32 = %x74 OCTET OCTET OCTET OCTET ;
     */
    DECIMAL32(0x74),

    /**
     * decimal64 = %x84 OCTET OCTET OCTET OCTET
                   OCTET OCTET OCTET OCTET ;
     */
    DECIMAL64(0x84),

    /**
     * decimal128 = %x94 OCTET OCTET OCTET OCTET
                    OCTET OCTET OCTET OCTET
                    OCTET OCTET OCTET OCTET
                    OCTET OCTET OCTET OCTET ;
     */
    DECIMAL128(0x94),

    /**
     * char = %x73 OCTET OCTET OCTET OCTET ;
     */
    CHAR(0x73),

    /**
     * timestamp = %x83 OCTET OCTET OCTET OCTET
                   OCTET OCTET OCTET OCTET ;
     */
    TIMESTAMP(0x83),

    /**
     * uuid = %x98 OCTET OCTET OCTET OCTET
             OCTET OCTET OCTET OCTET
             OCTET OCTET OCTET OCTET
             OCTET OCTET OCTET OCTET ;
     */
    UUID(0x98),

    /**
     * vbin8  = %xa0 1*255OCTET  ; up to 2^8 - 1 octets
     */
    BINARY1(0xa0),

    /**
     * vbin32 = %xb0 4*4OCTET    ; up to 2^32 - 1 octets
     */
    BINARY4(0xb0),

    /**
     * str8-utf8  = %xa1 1*255OCTET ; up to 2^8 - 1 octets
     */
    STRING1(0xa1),

    /**
     * str32-utf8 = %xb1 4*4OCTET   ; up to 2^32 - 1 octets
     */
    STRING4(0xb1),

    /**
     * sym8  = %xa3 1*255OCTET   ; up to 2^8 - 1 seven bit ASCII characters
     */
    SYMBOL1(0xa3),

    /**
     * sym32 = %xb3 4*4OCTET     ; up to 2^32 - 1 seven bit ASCII characters
     */
    SYMBOL4(0xb3),

    /**
     * list0  = %x45 ; the empty list (i.e. the list with no elements)
     */
    LIST0(0x45),

    /**
     * list8  = %xc0 size count list ; up to 2^8 - 1 list elements
     */
    LIST1(0xc0),

    /**
     * list32 = %xd0 size count list ; up to 2^32 - 1 list elements
     */
    LIST4(0xd0),

    /**
     * map8  = %xc1 size count map ; up to 2^8 - 1 octets
     */
    MAP1(0xc1),

    /**
     * map32 = %xd1 size count map ; up to 2^32 - 1 octets
     */
    MAP4(0xd1),

    /**
     * array8  = %xe0 size count constructor 1*255element
     */
    ARRAY1(0xe0),

    /**
     * array32 = %xf0 size count constructor 1*(2^32-1)element
     */
    ARRAY4(0xf0);

    private final int value;

    private AmqpType(
        int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static AmqpType valueOf(
            int value)
    {
        switch (value)
        {
        case 0x00:
            return DESCRIBED;
        case 0x40:
            return NULL;
        case 0x41:
            return TRUE;
        case 0x42:
            return FALSE;
        case 0x43:
            return UINT0;
        case 0x44:
            return ULONG0;
        case 0x45:
            return LIST0;
        case 0x50:
            return UBYTE;
        case 0x51:
            return BYTE;
        case 0x52:
            return UINT1;
        case 0x53:
            return ULONG1;
        case 0x54:
            return INT1;
        case 0x55:
            return LONG1;
        case 0x56:
            return BOOLEAN;
        case 0x60:
            return USHORT;
        case 0x61:
            return SHORT;
        case 0x70:
            return UINT4;
        case 0x71:
            return INT4;
        case 0x72:
            return FLOAT;
        case 0x73:
            return CHAR;
        case 0x74:
            return DECIMAL32;
        case 0x80:
            return ULONG8;
        case 0x81:
            return LONG8;
        case 0x82:
            return DOUBLE;
        case 0x83:
            return TIMESTAMP;
        case 0x84:
            return DECIMAL64;
        case 0x94:
            return DECIMAL128;
        case 0x98:
            return UUID;
        case 0xa0:
            return BINARY1;
        case 0xa1:
            return STRING1;
        case 0xa3:
            return SYMBOL1;
        case 0xb0:
            return BINARY4;
        case 0xb1:
            return STRING4;
        case 0xb3:
            return SYMBOL4;
        case 0xc0:
            return LIST1;
        case 0xc1:
            return MAP1;
        case 0xd0:
            return LIST4;
        case 0xd1:
            return MAP4;
        case 0xe0:
            return ARRAY1;
        case 0xf0:
            return ARRAY4;
        default:
            return null;
        }
    }
}
