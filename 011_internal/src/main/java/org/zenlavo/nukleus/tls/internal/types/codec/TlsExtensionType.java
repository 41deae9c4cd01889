/*
 * Maps the three extension type codes named here to enum constants and back: value() gives the
 * wire code and valueOf(int) looks a code up.
 */
package org.zenlavo.nukleus.tls.internal.types.codec;

/**
 * Extension types
 *
 *   enum {
 *     server_name(0),
 *     signature_algorithms(13),
 *     application_layer_protocol_negotiation(16),
 *     (65535)
 *   } ExtensionType;
 */
public enum TlsExtensionType
{
    SERVER_NAME(0),
    SIGNATURE_ALGORITHMS(13),
    APPLICATION_LAYER_PROTOCOL_NEGOTIATION(16);

    private final int value;

    private TlsExtensionType(
        int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    /**
     * Any code other than 0, 13 or 16 yields null rather than an exception, so callers must handle
     * unknown extension types.
     */
    public static TlsExtensionType valueOf(
        int value)
    {
        switch (value)
        {
        case 0:
            return SERVER_NAME;
        case 13:
            return SIGNATURE_ALGORITHMS;
        case 16:
            return APPLICATION_LAYER_PROTOCOL_NEGOTIATION;
        }

        return null;
    }
}
