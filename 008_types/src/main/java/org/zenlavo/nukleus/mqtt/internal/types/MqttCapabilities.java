/*
 * What a stream may do, one bit each: publish (1), subscribe (2), or both (3).
 */
package org.zenlavo.nukleus.mqtt.internal.types;

public enum MqttCapabilities
{
    /**
     * The codes are bit flags: 3 is 1 | 2, so PUBLISH_AND_SUBSCRIBE has both bits set.
     */
    PUBLISH_ONLY(1),
    SUBSCRIBE_ONLY(2),
    PUBLISH_AND_SUBSCRIBE(3);

    private final int value;

    private MqttCapabilities(
        int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    /**
     * Overloads the enum's valueOf(String); any code other than 1, 2 or 3, including 0, gives
     * null.
     */
    public static MqttCapabilities valueOf(
        int value)
    {
        switch (value)
        {
        case 1:
            return PUBLISH_ONLY;
        case 2:
            return SUBSCRIBE_ONLY;
        case 3:
            return PUBLISH_AND_SUBSCRIBE;
        default:
            return null;
        }
    }
}
