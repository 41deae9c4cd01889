/*
 * The MQTT 5 payload format indicator: 0 for unspecified bytes, 1 for UTF-8 text.
 */
package org.zenlavo.nukleus.mqtt.internal.types;

public enum MqttPayloadFormat
{
    /**
     * The codes match the declaration order: BINARY is 0 and TEXT is 1.
     */
    BINARY(0),
    TEXT(1);

    private final int value;

    private MqttPayloadFormat(
        int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    /**
     * Any code other than 0 or 1 gives null, which MqttPayloadFormatFW.get passes on to its
     * caller.
     */
    public static MqttPayloadFormat valueOf(
        int value)
    {
        switch (value)
        {
        case 0:
            return BINARY;
        case 1:
            return TEXT;
        default:
            return null;
        }
    }
}
