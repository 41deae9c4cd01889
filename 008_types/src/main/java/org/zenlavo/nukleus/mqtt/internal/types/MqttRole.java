/*
 * Two MQTT roles, with a lookup that turns a numeric code back into its role.
 */
package org.zenlavo.nukleus.mqtt.internal.types;

public enum MqttRole
{
    SENDER,
    RECEIVER;

    public static MqttRole valueOf(int ordinal)
    {
        switch (ordinal)
        {
        case 0x00: return SENDER;
        case 0x01: return RECEIVER;
        // Codes other than 0 and 1 yield null instead of throwing, so callers must check.
        default: return null;
        }
    }

}
