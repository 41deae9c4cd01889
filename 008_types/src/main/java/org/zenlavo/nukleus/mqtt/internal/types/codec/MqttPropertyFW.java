/*
 * Reads and writes one encoded property as a flyweight over an Agrona buffer. Each property is a
 * single kind byte at the wrapped offset, followed by a value whose shape that kind selects.
 * Fixed-width kinds keep a 1, 2 or 4 byte number right after the kind byte. String, binary,
 * variable-length integer and user-property kinds hand their value to a reused child flyweight
 * wrapped at offset + 1. wrap and tryWrap read the kind, wrap only the matching child, and then
 * compare limit() with maxLimit, so for a variable kind limit() depends on that child having been
 * wrapped first. The nested Builder writes the kind byte and then one value, moving its limit to
 * the end of what it wrote.
 */
package org.zenlavo.nukleus.mqtt.internal.types.codec;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.agrona.DirectBuffer;
import org.agrona.MutableDirectBuffer;
import org.zenlavo.nukleus.mqtt.internal.types.Flyweight;
import org.zenlavo.nukleus.mqtt.internal.types.String16FW;
import org.zenlavo.nukleus.mqtt.internal.types.StringFW;
import org.zenlavo.nukleus.mqtt.internal.types.Varbyteuint32FW;

/**
 * A read-side view that holds no bytes of its own. The accessors interpret whatever buffer region
 * the last wrap or tryWrap pointed at, so one instance can be re-wrapped over many properties in
 * turn.
 */
public final class MqttPropertyFW extends Flyweight
{
    /**
     * The kind byte is one byte long and always comes first. Every value offset defined below is
     * therefore 0 + 1 = 1.
     */
    private static final int FIELD_SIZE_KIND = Byte.BYTES;

    private static final int FIELD_OFFSET_KIND = 0;

    /**
     * The KIND_ constants are the byte values that kind() is compared against in the switches of
     * tryWrap, wrap, limit and toString. A byte that matches none of them falls to the default
     * branch and is handled as an unknown kind.
     */
    public static final int KIND_PAYLOAD_FORMAT = 0x01;

    /**
     * All FIELD_OFFSET_ constants come out to 1, whatever the kind: the value always starts
     * directly after the kind byte. They are kept separate per kind only so each limit and setter
     * expression names its own field.
     */
    public static final int FIELD_OFFSET_PAYLOAD_FORMAT = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    /**
     * FIELD_SIZE_ constants exist only for fixed-width kinds. limit() and the Builder setters add
     * them to the value offset, giving offset + 1 + width. Variable kinds have no size constant
     * because their end comes from the child flyweight.
     */
    private static final int FIELD_SIZE_PAYLOAD_FORMAT = 1;

    public static final int KIND_EXPIRY_INTERVAL = 0x02;

    public static final int FIELD_OFFSET_EXPIRY_INTERVAL = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    private static final int FIELD_SIZE_EXPIRY_INTERVAL = 4;

    public static final int KIND_CONTENT_TYPE = 0x03;

    public static final int FIELD_OFFSET_CONTENT_TYPE = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    public static final int KIND_RESPONSE_TOPIC = 0x08;

    public static final int FIELD_OFFSET_RESPONSE_TOPIC = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    public static final int KIND_CORRELATION_DATA = 0x09;

    public static final int FIELD_OFFSET_CORRELATION_DATA = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    public static final int KIND_SUBSCRIPTION_ID = 0x0b;

    public static final int FIELD_OFFSET_SUBSCRIPTION_ID = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    public static final int KIND_SESSION_EXPIRY = 0x11;

    public static final int FIELD_OFFSET_SESSION_EXPIRY = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    /**
     * Four bytes, read back by sessionExpiry as an unsigned 32-bit number widened to long.
     */
    private static final int FIELD_SIZE_SESSION_EXPIRY = 4;

    public static final int KIND_ASSIGNED_CLIENT_ID = 0x12;

    public static final int FIELD_OFFSET_ASSIGNED_CLIENT_ID = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    public static final int KIND_SERVER_KEEP_ALIVE = 0x13;

    public static final int FIELD_OFFSET_SERVER_KEEP_ALIVE = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    /**
     * Two bytes, read back by serverKeepAlive as an unsigned 16-bit number.
     */
    private static final int FIELD_SIZE_SERVER_KEEP_ALIVE = 2;

    public static final int KIND_AUTHENTICATION_METHOD = 0x15;

    public static final int FIELD_OFFSET_AUTHENTICATION_METHOD = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    public static final int KIND_AUTHENTICATION_DATA = 0x16;

    public static final int FIELD_OFFSET_AUTHENTICATION_DATA = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    public static final int KIND_REQUEST_PROBLEM_INFORMATION = 0x17;

    public static final int FIELD_OFFSET_REQUEST_PROBLEM_INFORMATION = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    private static final int FIELD_SIZE_REQUEST_PROBLEM_INFORMATION = 1;

    public static final int KIND_WILL_DELAY_INTERVAL = 0x18;

    public static final int FIELD_OFFSET_WILL_DELAY_INTERVAL = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    private static final int FIELD_SIZE_WILL_DELAY_INTERVAL = 4;

    public static final int KIND_REQUEST_RESPONSE_INFORMATION = 0x19;

    public static final int FIELD_OFFSET_REQUEST_RESPONSE_INFORMATION = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    private static final int FIELD_SIZE_REQUEST_RESPONSE_INFORMATION = 1;

    public static final int KIND_RESPONSE_INFORMATION = 0x1a;

    public static final int FIELD_OFFSET_RESPONSE_INFORMATION = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    public static final int KIND_SERVER_REFERENCE = 0x1c;

    public static final int FIELD_OFFSET_SERVER_REFERENCE = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    public static final int KIND_REASON_STRING = 0x1f;

    public static final int FIELD_OFFSET_REASON_STRING = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    public static final int KIND_RECEIVE_MAXIMUM = 0x21;

    public static final int FIELD_OFFSET_RECEIVE_MAXIMUM = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    private static final int FIELD_SIZE_RECEIVE_MAXIMUM = 2;

    public static final int KIND_TOPIC_ALIAS_MAXIMUM = 0x22;

    public static final int FIELD_OFFSET_TOPIC_ALIAS_MAXIMUM = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    private static final int FIELD_SIZE_TOPIC_ALIAS_MAXIMUM = 2;

    public static final int KIND_TOPIC_ALIAS = 0x23;

    public static final int FIELD_OFFSET_TOPIC_ALIAS = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    private static final int FIELD_SIZE_TOPIC_ALIAS = 2;

    public static final int KIND_MAXIMUM_QO_S = 0x24;

    public static final int FIELD_OFFSET_MAXIMUM_QO_S = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    private static final int FIELD_SIZE_MAXIMUM_QO_S = 1;

    public static final int KIND_RETAIN_AVAILABLE = 0x25;

    public static final int FIELD_OFFSET_RETAIN_AVAILABLE = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    private static final int FIELD_SIZE_RETAIN_AVAILABLE = 1;

    public static final int KIND_USER_PROPERTY = 0x26;

    public static final int FIELD_OFFSET_USER_PROPERTY = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    public static final int KIND_MAXIMUM_PACKET_SIZE = 0x27;

    public static final int FIELD_OFFSET_MAXIMUM_PACKET_SIZE = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    private static final int FIELD_SIZE_MAXIMUM_PACKET_SIZE = 4;

    public static final int KIND_WILDCARD_SUBSCRIPTION_AVAILABLE = 0x28;

    public static final int FIELD_OFFSET_WILDCARD_SUBSCRIPTION_AVAILABLE = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    private static final int FIELD_SIZE_WILDCARD_SUBSCRIPTION_AVAILABLE = 1;

    public static final int KIND_SUBSCRIPTION_IDS_AVAILABLE = 0x29;

    public static final int FIELD_OFFSET_SUBSCRIPTION_IDS_AVAILABLE = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    private static final int FIELD_SIZE_SUBSCRIPTION_IDS_AVAILABLE = 1;

    public static final int KIND_SHARED_SUBSCRIPTION_AVAILABLE = 0x2a;

    public static final int FIELD_OFFSET_SHARED_SUBSCRIPTION_AVAILABLE = FIELD_OFFSET_KIND + FIELD_SIZE_KIND;

    private static final int FIELD_SIZE_SHARED_SUBSCRIPTION_AVAILABLE = 1;

    /**
     * Child flyweights for the variable kinds are created on first access and reused for every
     * later wrap. An instance therefore allocates at most one child per kind. A child returned by
     * an accessor describes the current property only until this flyweight is wrapped again.
     */
    private String16FW contentTypeRO;
    private String16FW responseTopicRO;
    private BinaryFW correlationDataRO;
    private Varbyteuint32FW subscriptionIdRO;
    private String16FW assignedClientIdRO;
    private String16FW authenticationMethodRO;
    private BinaryFW authenticationDataRO;
    private String16FW responseInformationRO;
    private String16FW serverReferenceRO;
    private String16FW reasonStringRO;
    /**
     * Only the child matching the current kind is re-wrapped. The others keep pointing at whatever
     * they were last wrapped over.
     */
    private MqttUserPropertyFW userPropertyRO;

    /**
     * Reads the byte at offset 0 and masks it with 0xFF, so byte values 0x80 to 0xFF come back as
     * 128 to 255 rather than negative. Every switch in this class branches on this result.
     */
    public int kind()
    {

        return buffer().getByte(offset() + 0) & 0xFF;

    }

    /**
     * Like every fixed-width getter here, this reads at offset + 1 without checking kind(). Call
     * it only after kind() has returned the matching constant, otherwise it reads part of another
     * kind's value.
     */
    public int payloadFormat()
    {

        return buffer().getByte(offset() + FIELD_OFFSET_PAYLOAD_FORMAT) & 0xFF;

    }

    /**
     * Reads four bytes at offset + 1 as a big-endian signed int, as sessionExpiry and
     * maximumPacketSize read theirs.
     */
    public int expiryInterval()
    {

        return buffer().getInt(offset() + FIELD_OFFSET_EXPIRY_INTERVAL, ByteOrder.BIG_ENDIAN);

    }

    /**
     * Returns the shared child without wrapping it. It refers to this property's bytes only after
     * wrap or tryWrap has seen KIND_CONTENT_TYPE. Before that, it may still reference an earlier
     * property or no buffer at all.
     */
    public String16FW contentType()
    {
        if (contentTypeRO == null)
        {
            contentTypeRO = new String16FW(ByteOrder.BIG_ENDIAN);
        }
        return contentTypeRO;

    }

    /**
     * Same rule as contentType: the child is meaningful only when the last wrap saw
     * KIND_RESPONSE_TOPIC.
     */
    public String16FW responseTopic()
    {
        if (responseTopicRO == null)
        {
            responseTopicRO = new String16FW(ByteOrder.BIG_ENDIAN);
        }
        return responseTopicRO;

    }

    /**
     * A BinaryFW child, valid only after a wrap that saw KIND_CORRELATION_DATA. Its own limit
     * decides where the property ends.
     */
    public BinaryFW correlationData()
    {
        if (correlationDataRO == null)
        {
            correlationDataRO = new BinaryFW();
        }
        return correlationDataRO;

    }

    /**
     * A variable-length integer child. Because the encoded integer has no fixed width, limit() for
     * this kind returns the child's limit instead of a size constant.
     */
    public Varbyteuint32FW subscriptionId()
    {
        if (subscriptionIdRO == null)
        {
            subscriptionIdRO = new Varbyteuint32FW();
        }
        return subscriptionIdRO;

    }

    /**
     * Reads four bytes big-endian and widens them to long with the mask 0xFFFF_FFFFL. Bytes FF FF
     * FF FF therefore yield 4294967295 instead of -1.
     */
    public long sessionExpiry()
    {

        return buffer().getInt(offset() + FIELD_OFFSET_SESSION_EXPIRY, ByteOrder.BIG_ENDIAN) & 0xFFFF_FFFFL;

    }

    /**
     * Returns the shared String16FW child. It is only wrapped over this property when the kind is
     * KIND_ASSIGNED_CLIENT_ID.
     */
    public String16FW assignedClientId()
    {
        if (assignedClientIdRO == null)
        {
            assignedClientIdRO = new String16FW(ByteOrder.BIG_ENDIAN);
        }
        return assignedClientIdRO;

    }

    /**
     * Reads two bytes big-endian and masks them with 0xFFFF, so bytes FF FF give 65535 and never a
     * negative number. receiveMaximum, topicAliasMaximum and topicAlias follow the same pattern.
     */
    public int serverKeepAlive()
    {

        return buffer().getShort(offset() + FIELD_OFFSET_SERVER_KEEP_ALIVE, ByteOrder.BIG_ENDIAN) & 0xFFFF;

    }

    /**
     * Shared child, wrapped only for KIND_AUTHENTICATION_METHOD.
     */
    public String16FW authenticationMethod()
    {
        if (authenticationMethodRO == null)
        {
            authenticationMethodRO = new String16FW(ByteOrder.BIG_ENDIAN);
        }
        return authenticationMethodRO;

    }

    /**
     * Binary child, wrapped only for KIND_AUTHENTICATION_DATA. Like correlationData, its own limit
     * ends the property.
     */
    public BinaryFW authenticationData()
    {
        if (authenticationDataRO == null)
        {
            authenticationDataRO = new BinaryFW();
        }
        return authenticationDataRO;

    }

    /**
     * The one-byte readers all mask with 0xFF, so a stored 0xFF reads as 255. They all read the
     * same offset, and only kind() tells them apart.
     */
    public int requestProblemInformation()
    {

        return buffer().getByte(offset() + FIELD_OFFSET_REQUEST_PROBLEM_INFORMATION) & 0xFF;

    }

    /**
     * Same reading as expiryInterval: a big-endian signed int, so a value at or above 2^31 comes
     * back negative.
     */
    public int willDelayInterval()
    {

        return buffer().getInt(offset() + FIELD_OFFSET_WILL_DELAY_INTERVAL, ByteOrder.BIG_ENDIAN);

    }

    public int requestResponseInformation()
    {

        return buffer().getByte(offset() + FIELD_OFFSET_REQUEST_RESPONSE_INFORMATION) & 0xFF;

    }

    /**
     * Shared child, wrapped only for KIND_RESPONSE_INFORMATION.
     */
    public String16FW responseInformation()
    {
        if (responseInformationRO == null)
        {
            responseInformationRO = new String16FW(ByteOrder.BIG_ENDIAN);
        }
        return responseInformationRO;

    }

    /**
     * Shared child, wrapped only for KIND_SERVER_REFERENCE.
     */
    public String16FW serverReference()
    {
        if (serverReferenceRO == null)
        {
            serverReferenceRO = new String16FW(ByteOrder.BIG_ENDIAN);
        }
        return serverReferenceRO;

    }

    /**
     * Shared child, wrapped only for KIND_REASON_STRING.
     */
    public String16FW reasonString()
    {
        if (reasonStringRO == null)
        {
            reasonStringRO = new String16FW(ByteOrder.BIG_ENDIAN);
        }
        return reasonStringRO;

    }

    public int receiveMaximum()
    {

        return buffer().getShort(offset() + FIELD_OFFSET_RECEIVE_MAXIMUM, ByteOrder.BIG_ENDIAN) & 0xFFFF;

    }

    public int topicAliasMaximum()
    {

        return buffer().getShort(offset() + FIELD_OFFSET_TOPIC_ALIAS_MAXIMUM, ByteOrder.BIG_ENDIAN) & 0xFFFF;

    }

    public int topicAlias()
    {

        return buffer().getShort(offset() + FIELD_OFFSET_TOPIC_ALIAS, ByteOrder.BIG_ENDIAN) & 0xFFFF;

    }

    /**
     * One byte masked to 0 to 255. No range check is made here, so any stored byte value is
     * returned as is.
     */
    public int maximumQoS()
    {

        return buffer().getByte(offset() + FIELD_OFFSET_MAXIMUM_QO_S) & 0xFF;

    }

    public int retainAvailable()
    {

        return buffer().getByte(offset() + FIELD_OFFSET_RETAIN_AVAILABLE) & 0xFF;

    }

    /**
     * The user-property child. Its limit ends the property, so the property's length is whatever
     * that child reports.
     */
    public MqttUserPropertyFW userProperty()
    {
        if (userPropertyRO == null)
        {
            userPropertyRO = new MqttUserPropertyFW();
        }
        return userPropertyRO;

    }

    /**
     * Unsigned like sessionExpiry: bytes 80 00 00 00 read big-endian yield 2147483648 rather than
     * Integer.MIN_VALUE.
     */
    public long maximumPacketSize()
    {

        return buffer().getInt(offset() + FIELD_OFFSET_MAXIMUM_PACKET_SIZE, ByteOrder.BIG_ENDIAN) & 0xFFFF_FFFFL;

    }

    /**
     * The three availability readers below all read the single byte after the kind byte.
     */
    public int wildcardSubscriptionAvailable()
    {

        return buffer().getByte(offset() + FIELD_OFFSET_WILDCARD_SUBSCRIPTION_AVAILABLE) & 0xFF;

    }

    public int subscriptionIdsAvailable()
    {

        return buffer().getByte(offset() + FIELD_OFFSET_SUBSCRIPTION_IDS_AVAILABLE) & 0xFF;

    }

    public int sharedSubscriptionAvailable()
    {

        return buffer().getByte(offset() + FIELD_OFFSET_SHARED_SUBSCRIPTION_AVAILABLE) & 0xFF;

    }

    /**
     * Returns null instead of this when the property cannot be read within maxLimit. A caller can
     * therefore test for a complete property without relying on an exception.
     */
    @Override
    public MqttPropertyFW tryWrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // The base class records buffer and offset first. kind() below reads through those, so
        // this call has to come before the switch. If it returns null, nothing else is read.
        if (super.tryWrap(buffer, offset, maxLimit) == null)
        {
            return null;
        }

        // Only variable kinds need a child wrapped, because their end depends on data inside the
        // value. Fixed kinds are validated solely by the limit comparison after the switch.
        switch (kind())
        {
        case KIND_CONTENT_TYPE:
            // The child starts just after the kind byte and receives the same maxLimit, so it is
            // bounded by the caller's limit as well.
            if (contentType().tryWrap(buffer, offset + FIELD_OFFSET_CONTENT_TYPE, maxLimit) == null)
            {
                return null;
            }
            break;
        case KIND_RESPONSE_TOPIC:
            if (responseTopic().tryWrap(buffer, offset + FIELD_OFFSET_RESPONSE_TOPIC, maxLimit) == null)
            {
                return null;
            }
            break;
        case KIND_CORRELATION_DATA:
            if (correlationData().tryWrap(buffer, offset + FIELD_OFFSET_CORRELATION_DATA, maxLimit) == null)
            {
                return null;
            }
            break;
        case KIND_SUBSCRIPTION_ID:
            if (subscriptionId().tryWrap(buffer, offset + FIELD_OFFSET_SUBSCRIPTION_ID, maxLimit) == null)
            {
                return null;
            }
            break;
        case KIND_ASSIGNED_CLIENT_ID:
            if (assignedClientId().tryWrap(buffer, offset + FIELD_OFFSET_ASSIGNED_CLIENT_ID, maxLimit) == null)
            {
                return null;
            }
            break;
        case KIND_AUTHENTICATION_METHOD:
            if (authenticationMethod().tryWrap(buffer, offset + FIELD_OFFSET_AUTHENTICATION_METHOD, maxLimit) == null)
            {
                return null;
            }
            break;
        case KIND_AUTHENTICATION_DATA:
            if (authenticationData().tryWrap(buffer, offset + FIELD_OFFSET_AUTHENTICATION_DATA, maxLimit) == null)
            {
                return null;
            }
            break;
        case KIND_RESPONSE_INFORMATION:
            if (responseInformation().tryWrap(buffer, offset + FIELD_OFFSET_RESPONSE_INFORMATION, maxLimit) == null)
            {
                return null;
            }
            break;
        case KIND_SERVER_REFERENCE:
            if (serverReference().tryWrap(buffer, offset + FIELD_OFFSET_SERVER_REFERENCE, maxLimit) == null)
            {
                return null;
            }
            break;
        case KIND_REASON_STRING:
            if (reasonString().tryWrap(buffer, offset + FIELD_OFFSET_REASON_STRING, maxLimit) == null)
            {
                return null;
            }
            break;
        case KIND_USER_PROPERTY:
            // Any child failure returns null immediately, so the limit check below is only reached
            // once the needed child is wrapped.
            if (userProperty().tryWrap(buffer, offset + FIELD_OFFSET_USER_PROPERTY, maxLimit) == null)
            {
                return null;
            }
            break;
        }
        // limit() now uses the freshly wrapped child for variable kinds, or offset + 1 + width for
        // fixed ones. For example, KIND_SERVER_KEEP_ALIVE at offset 10 with maxLimit 12 gives
        // limit 13, so null is returned. An unknown kind gives limit equal to offset and always
        // passes.
        if (limit() > maxLimit)
        {
            return null;
        }

        return this;
    }

    @Override
    public MqttPropertyFW wrap(
        DirectBuffer buffer,
        int offset,
        int maxLimit)
    {
        // Same order as tryWrap: the base wrap must set buffer and offset before kind() can read
        // the kind byte.
        super.wrap(buffer, offset, maxLimit);

        // Children are wrapped without null checks. Any rejection comes from the child wrap calls
        // or from checkLimit below, not from a null return.
        switch (kind())
        {
        case KIND_CONTENT_TYPE:
            contentType().wrap(buffer, offset + FIELD_OFFSET_CONTENT_TYPE, maxLimit);
            break;
        case KIND_RESPONSE_TOPIC:
            responseTopic().wrap(buffer, offset + FIELD_OFFSET_RESPONSE_TOPIC, maxLimit);
            break;
        case KIND_CORRELATION_DATA:
            correlationData().wrap(buffer, offset + FIELD_OFFSET_CORRELATION_DATA, maxLimit);
            break;
        case KIND_SUBSCRIPTION_ID:
            subscriptionId().wrap(buffer, offset + FIELD_OFFSET_SUBSCRIPTION_ID, maxLimit);
            break;
        case KIND_ASSIGNED_CLIENT_ID:
            assignedClientId().wrap(buffer, offset + FIELD_OFFSET_ASSIGNED_CLIENT_ID, maxLimit);
            break;
        case KIND_AUTHENTICATION_METHOD:
            authenticationMethod().wrap(buffer, offset + FIELD_OFFSET_AUTHENTICATION_METHOD, maxLimit);
            break;
        case KIND_AUTHENTICATION_DATA:
            authenticationData().wrap(buffer, offset + FIELD_OFFSET_AUTHENTICATION_DATA, maxLimit);
            break;
        case KIND_RESPONSE_INFORMATION:
            responseInformation().wrap(buffer, offset + FIELD_OFFSET_RESPONSE_INFORMATION, maxLimit);
            break;
        case KIND_SERVER_REFERENCE:
            serverReference().wrap(buffer, offset + FIELD_OFFSET_SERVER_REFERENCE, maxLimit);
            break;
        case KIND_REASON_STRING:
            reasonString().wrap(buffer, offset + FIELD_OFFSET_REASON_STRING, maxLimit);
            break;
        case KIND_USER_PROPERTY:
            userProperty().wrap(buffer, offset + FIELD_OFFSET_USER_PROPERTY, maxLimit);
            break;
        }
        // The limit is checked against maxLimit only after the child is wrapped, because for
        // variable kinds the limit is not known before that. wrap itself always returns this; any
        // response to an oversized limit comes from checkLimit.
        checkLimit(limit(), maxLimit);
        return this;
    }

    /**
     * Computes the exclusive end offset of this property. For fixed kinds it is offset + 1 +
     * width, so KIND_EXPIRY_INTERVAL at offset 20 ends at 25. Variable kinds return their child's
     * limit, which is only correct after wrap or tryWrap has wrapped that child for the current
     * kind.
     */
    @Override
    public int limit()
    {
        switch (kind())
        {

        case KIND_PAYLOAD_FORMAT:
            return offset() + FIELD_OFFSET_PAYLOAD_FORMAT + FIELD_SIZE_PAYLOAD_FORMAT;
        case KIND_EXPIRY_INTERVAL:
            return offset() + FIELD_OFFSET_EXPIRY_INTERVAL + FIELD_SIZE_EXPIRY_INTERVAL;
        // Variable kinds delegate entirely to the child, so the stored length inside the value
        // sets the end.
        case KIND_CONTENT_TYPE:
            return contentType().limit();
        case KIND_RESPONSE_TOPIC:
            return responseTopic().limit();
        case KIND_CORRELATION_DATA:
            return correlationData().limit();
        case KIND_SUBSCRIPTION_ID:
            return subscriptionId().limit();
        case KIND_SESSION_EXPIRY:
            return offset() + FIELD_OFFSET_SESSION_EXPIRY + FIELD_SIZE_SESSION_EXPIRY;
        case KIND_ASSIGNED_CLIENT_ID:
            return assignedClientId().limit();
        case KIND_SERVER_KEEP_ALIVE:
            return offset() + FIELD_OFFSET_SERVER_KEEP_ALIVE + FIELD_SIZE_SERVER_KEEP_ALIVE;
        case KIND_AUTHENTICATION_METHOD:
            return authenticationMethod().limit();
        case KIND_AUTHENTICATION_DATA:
            return authenticationData().limit();
        case KIND_REQUEST_PROBLEM_INFORMATION:
            return offset() + FIELD_OFFSET_REQUEST_PROBLEM_INFORMATION + FIELD_SIZE_REQUEST_PROBLEM_INFORMATION;
        case KIND_WILL_DELAY_INTERVAL:
            return offset() + FIELD_OFFSET_WILL_DELAY_INTERVAL + FIELD_SIZE_WILL_DELAY_INTERVAL;
        case KIND_REQUEST_RESPONSE_INFORMATION:
            return offset() + FIELD_OFFSET_REQUEST_RESPONSE_INFORMATION + FIELD_SIZE_REQUEST_RESPONSE_INFORMATION;
        case KIND_RESPONSE_INFORMATION:
            return responseInformation().limit();
        case KIND_SERVER_REFERENCE:
            return serverReference().limit();
        case KIND_REASON_STRING:
            return reasonString().limit();
        case KIND_RECEIVE_MAXIMUM:
            return offset() + FIELD_OFFSET_RECEIVE_MAXIMUM + FIELD_SIZE_RECEIVE_MAXIMUM;
        case KIND_TOPIC_ALIAS_MAXIMUM:
            return offset() + FIELD_OFFSET_TOPIC_ALIAS_MAXIMUM + FIELD_SIZE_TOPIC_ALIAS_MAXIMUM;
        case KIND_TOPIC_ALIAS:
            return offset() + FIELD_OFFSET_TOPIC_ALIAS + FIELD_SIZE_TOPIC_ALIAS;
        case KIND_MAXIMUM_QO_S:
            return offset() + FIELD_OFFSET_MAXIMUM_QO_S + FIELD_SIZE_MAXIMUM_QO_S;
        case KIND_RETAIN_AVAILABLE:
            return offset() + FIELD_OFFSET_RETAIN_AVAILABLE + FIELD_SIZE_RETAIN_AVAILABLE;
        case KIND_USER_PROPERTY:
            return userProperty().limit();
        case KIND_MAXIMUM_PACKET_SIZE:
            return offset() + FIELD_OFFSET_MAXIMUM_PACKET_SIZE + FIELD_SIZE_MAXIMUM_PACKET_SIZE;
        case KIND_WILDCARD_SUBSCRIPTION_AVAILABLE:
            return offset() + FIELD_OFFSET_WILDCARD_SUBSCRIPTION_AVAILABLE + FIELD_SIZE_WILDCARD_SUBSCRIPTION_AVAILABLE;
        case KIND_SUBSCRIPTION_IDS_AVAILABLE:
            return offset() + FIELD_OFFSET_SUBSCRIPTION_IDS_AVAILABLE + FIELD_SIZE_SUBSCRIPTION_IDS_AVAILABLE;
        case KIND_SHARED_SUBSCRIPTION_AVAILABLE:
            return offset() + FIELD_OFFSET_SHARED_SUBSCRIPTION_AVAILABLE + FIELD_SIZE_SHARED_SUBSCRIPTION_AVAILABLE;
        // Unknown kinds report a limit equal to offset: a length of zero that does not even
        // include the kind byte.
        default:
                return offset();
        }
    }

    /**
     * Formats by kind. String kinds are decoded through asString. Binary, variable-integer and
     * user-property kinds print the child's own toString. Children are used as last wrapped, so
     * call this only on a wrapped instance.
     */
    @Override
    public String toString()
    {
        switch (kind())
        {
        case KIND_PAYLOAD_FORMAT:
            return String.format("MQTT_PROPERTY [payloadFormat=%d]", payloadFormat());
        case KIND_EXPIRY_INTERVAL:
            return String.format("MQTT_PROPERTY [expiryInterval=%d]", expiryInterval());
        case KIND_CONTENT_TYPE:
            return String.format("MQTT_PROPERTY [contentType=%s]", contentType().asString());
        case KIND_RESPONSE_TOPIC:
            return String.format("MQTT_PROPERTY [responseTopic=%s]", responseTopic().asString());
        case KIND_CORRELATION_DATA:
            return String.format("MQTT_PROPERTY [correlationData=%s]", correlationData());
        case KIND_SUBSCRIPTION_ID:
            return String.format("MQTT_PROPERTY [subscriptionId=%s]", subscriptionId());
        case KIND_SESSION_EXPIRY:
            return String.format("MQTT_PROPERTY [sessionExpiry=%d]", sessionExpiry());
        case KIND_ASSIGNED_CLIENT_ID:
            return String.format("MQTT_PROPERTY [assignedClientId=%s]", assignedClientId().asString());
        case KIND_SERVER_KEEP_ALIVE:
            return String.format("MQTT_PROPERTY [serverKeepAlive=%d]", serverKeepAlive());
        case KIND_AUTHENTICATION_METHOD:
            return String.format("MQTT_PROPERTY [authenticationMethod=%s]", authenticationMethod().asString());
        case KIND_AUTHENTICATION_DATA:
            return String.format("MQTT_PROPERTY [authenticationData=%s]", authenticationData());
        case KIND_REQUEST_PROBLEM_INFORMATION:
            return String.format("MQTT_PROPERTY [requestProblemInformation=%d]", requestProblemInformation());
        case KIND_WILL_DELAY_INTERVAL:
            return String.format("MQTT_PROPERTY [willDelayInterval=%d]", willDelayInterval());
        case KIND_REQUEST_RESPONSE_INFORMATION:
            return String.format("MQTT_PROPERTY [requestResponseInformation=%d]", requestResponseInformation());
        case KIND_RESPONSE_INFORMATION:
            return String.format("MQTT_PROPERTY [responseInformation=%s]", responseInformation().asString());
        case KIND_SERVER_REFERENCE:
            return String.format("MQTT_PROPERTY [serverReference=%s]", serverReference().asString());
        case KIND_REASON_STRING:
            return String.format("MQTT_PROPERTY [reasonString=%s]", reasonString().asString());
        case KIND_RECEIVE_MAXIMUM:
            return String.format("MQTT_PROPERTY [receiveMaximum=%d]", receiveMaximum());
        case KIND_TOPIC_ALIAS_MAXIMUM:
            return String.format("MQTT_PROPERTY [topicAliasMaximum=%d]", topicAliasMaximum());
        case KIND_TOPIC_ALIAS:
            return String.format("MQTT_PROPERTY [topicAlias=%d]", topicAlias());
        case KIND_MAXIMUM_QO_S:
            return String.format("MQTT_PROPERTY [maximumQoS=%d]", maximumQoS());
        case KIND_RETAIN_AVAILABLE:
            return String.format("MQTT_PROPERTY [retainAvailable=%d]", retainAvailable());
        case KIND_USER_PROPERTY:
            return String.format("MQTT_PROPERTY [userProperty=%s]", userProperty());
        case KIND_MAXIMUM_PACKET_SIZE:
            return String.format("MQTT_PROPERTY [maximumPacketSize=%d]", maximumPacketSize());
        case KIND_WILDCARD_SUBSCRIPTION_AVAILABLE:
            return String.format("MQTT_PROPERTY [wildcardSubscriptionAvailable=%d]", wildcardSubscriptionAvailable());
        case KIND_SUBSCRIPTION_IDS_AVAILABLE:
            return String.format("MQTT_PROPERTY [subscriptionIdsAvailable=%d]", subscriptionIdsAvailable());
        case KIND_SHARED_SUBSCRIPTION_AVAILABLE:
            return String.format("MQTT_PROPERTY [sharedSubscriptionAvailable=%d]", sharedSubscriptionAvailable());
        // Kinds outside the listed constants print a fixed marker and read no value bytes.
        default:
                return String.format("MQTT_PROPERTY [unknown]");
        }
    }

    /**
     * Writes one property into a MutableDirectBuffer region given by wrap. Each public setter
     * writes the kind byte itself, so one setter call produces a complete property. A later setter
     * on the same wrap writes over the earlier one from the same offset.
     */
    public static final class Builder extends Flyweight.Builder<MqttPropertyFW>
    {
        /**
         * Child builders are created on first use and re-wrapped on every setter call, so a
         * builder instance allocates at most one per variable kind.
         */
        private String16FW.Builder contentTypeRW;
        private String16FW.Builder responseTopicRW;
        private BinaryFW.Builder correlationDataRW;
        private Varbyteuint32FW.Builder subscriptionIdRW;
        private String16FW.Builder assignedClientIdRW;
        private String16FW.Builder authenticationMethodRW;
        private BinaryFW.Builder authenticationDataRW;
        private String16FW.Builder responseInformationRW;
        private String16FW.Builder serverReferenceRW;
        private String16FW.Builder reasonStringRW;
        private MqttUserPropertyFW.Builder userPropertyRW;

        /**
         * Gives the base builder its own MqttPropertyFW instance, which the base builder uses when
         * building.
         */
        public Builder()
        {
            super(new MqttPropertyFW());
        }

        /**
         * Writes only the kind byte, masked to its low 8 bits, so 0x126 stores 0x26. It neither
         * writes a value nor moves the limit, so it is normally reached through the typed setters.
         */
        public Builder kind(int value)
        {
            buffer().putByte(offset() + FIELD_OFFSET_KIND, (byte) (value & 0xFF));
            limit(offset() + FIELD_OFFSET_KIND + FIELD_SIZE_KIND);
            return this;
        }

        /**
         * The fixed-width setters share one pattern: kind byte, value at offset + 1, then limit
         * set to offset + 1 + width. Here that is offset + 2.
         */
        public Builder payloadFormat(
            byte value)
        {
            kind(KIND_PAYLOAD_FORMAT);
            buffer().putByte(offset() + FIELD_OFFSET_PAYLOAD_FORMAT, value);
            limit(offset() + FIELD_OFFSET_PAYLOAD_FORMAT + FIELD_SIZE_PAYLOAD_FORMAT);
            return this;
        }

        /**
         * Writes the int big-endian, the same as the expiryInterval reader. The limit becomes
         * offset + 5.
         */
        public Builder expiryInterval(
            int value)
        {
            kind(KIND_EXPIRY_INTERVAL);
            buffer().putInt(offset() + FIELD_OFFSET_EXPIRY_INTERVAL, value, ByteOrder.BIG_ENDIAN);
            limit(offset() + FIELD_OFFSET_EXPIRY_INTERVAL + FIELD_SIZE_EXPIRY_INTERVAL);
            return this;
        }

        /**
         * Wraps the reusable string builder at offset + 1 with all remaining space up to maxLimit.
         * The public setter then narrows the builder's limit to what the string actually used.
         */
        private String16FW.Builder contentType()
        {
            final int newLimit = maxLimit();
            checkLimit(newLimit, maxLimit());
            if (contentTypeRW == null)
            {
                contentTypeRW = new String16FW.Builder(ByteOrder.BIG_ENDIAN);
            }
            return contentTypeRW
                .wrap(buffer(), offset() + FIELD_OFFSET_CONTENT_TYPE, newLimit);
        }

        /**
         * Encodes value as UTF-8 through the child and builds it to learn where the string ends.
         * That end becomes this builder's limit, so the property spans the kind byte plus the
         * encoded string.
         */
        public Builder contentType(
            String value)
        {
            kind(KIND_CONTENT_TYPE);
            String16FW.Builder contentType = contentType();
                contentType.set(value, StandardCharsets.UTF_8);

            limit(contentType.build().limit());
            return this;
        }

        /**
         * This overload copies an already encoded StringFW through the child instead of encoding a
         * Java String. The limit handling is the same as for the String overload.
         */
        public Builder contentType(
            final StringFW value)
        {
            kind(KIND_CONTENT_TYPE);

            String16FW.Builder contentType = contentType();
                contentType.set(value);

            limit(contentType.build().limit());
            return this;
        }

        /**
         * Same wrapping as contentType, for the response topic value.
         */
        private String16FW.Builder responseTopic()
        {
            final int newLimit = maxLimit();
            checkLimit(newLimit, maxLimit());
            if (responseTopicRW == null)
            {
                responseTopicRW = new String16FW.Builder(ByteOrder.BIG_ENDIAN);
            }
            return responseTopicRW
                .wrap(buffer(), offset() + FIELD_OFFSET_RESPONSE_TOPIC, newLimit);
        }

        /**
         * UTF-8 encodes value after the kind byte. The limit follows the built child.
         */
        public Builder responseTopic(
            String value)
        {
            kind(KIND_RESPONSE_TOPIC);
            String16FW.Builder responseTopic = responseTopic();
                responseTopic.set(value, StandardCharsets.UTF_8);

            limit(responseTopic.build().limit());
            return this;
        }

        public Builder responseTopic(
            final StringFW value)
        {
            kind(KIND_RESPONSE_TOPIC);

            String16FW.Builder responseTopic = responseTopic();
                responseTopic.set(value);

            limit(responseTopic.build().limit());
            return this;
        }

        /**
         * Wraps the reusable binary builder after the kind byte, with room up to maxLimit.
         */
        private BinaryFW.Builder correlationData()
        {
            final int newLimit = maxLimit();
            checkLimit(newLimit, maxLimit());
            if (correlationDataRW == null)
            {
                correlationDataRW = new BinaryFW.Builder();
            }
            return correlationDataRW
                .wrap(buffer(), offset() + FIELD_OFFSET_CORRELATION_DATA, newLimit);
        }

        /**
         * The mutator receives the child builder already wrapped at offset + 1 and must fill it
         * before the child is built on the following line. The property's limit then follows the
         * child's.
         */
        public Builder correlationData(
            Consumer<BinaryFW.Builder> mutator)
        {
            kind(KIND_CORRELATION_DATA);

            BinaryFW.Builder correlationData = correlationData();
            mutator.accept(correlationData);

            limit(correlationData.build().limit());
            return this;
        }

        /**
         * Copies field's encoded bytes unchanged, field.sizeof() bytes from field.offset(), to the
         * builder's current limit. The new limit is checked against maxLimit before any byte is
         * written, so an oversized field is rejected before the buffer is touched.
         */
        public Builder correlationData(
            BinaryFW field)
        {
            kind(KIND_CORRELATION_DATA);

            final int fieldSizeofLength = field.sizeof();
            final int newLimit = limit() + fieldSizeofLength;

            MqttPropertyFW.checkLimit(newLimit, maxLimit());

            buffer().putBytes(limit(), field.buffer(), field.offset(), fieldSizeofLength);

            limit(newLimit);

            return this;
        }

        /**
         * Wraps the reusable variable-integer builder after the kind byte.
         */
        private Varbyteuint32FW.Builder subscriptionId()
        {
            final int newLimit = maxLimit();
            checkLimit(newLimit, maxLimit());
            if (subscriptionIdRW == null)
            {
                subscriptionIdRW = new Varbyteuint32FW.Builder();
            }
            return subscriptionIdRW
                .wrap(buffer(), offset() + FIELD_OFFSET_SUBSCRIPTION_ID, newLimit);
        }

        /**
         * The mutator fills the variable-length integer. Its encoded width, not a constant, then
         * sets the limit.
         */
        public Builder subscriptionId(
            Consumer<Varbyteuint32FW.Builder> mutator)
        {
            kind(KIND_SUBSCRIPTION_ID);

            Varbyteuint32FW.Builder subscriptionId = subscriptionId();
            mutator.accept(subscriptionId);

            limit(subscriptionId.build().limit());
            return this;
        }

        /**
         * Same verbatim copy as correlationData(BinaryFW): sizeof() bytes placed at the current
         * limit after the maxLimit check.
         */
        public Builder subscriptionId(
            Varbyteuint32FW field)
        {
            kind(KIND_SUBSCRIPTION_ID);

            final int fieldSizeofLength = field.sizeof();
            final int newLimit = limit() + fieldSizeofLength;

            MqttPropertyFW.checkLimit(newLimit, maxLimit());

            buffer().putBytes(limit(), field.buffer(), field.offset(), fieldSizeofLength);

            limit(newLimit);

            return this;
        }

        /**
         * Takes a signed int, while sessionExpiry reads it back unsigned, so passing -1 reads back
         * as 4294967295. The limit becomes offset + 5.
         */
        public Builder sessionExpiry(
            int value)
        {
            kind(KIND_SESSION_EXPIRY);
            buffer().putInt(offset() + FIELD_OFFSET_SESSION_EXPIRY, value, ByteOrder.BIG_ENDIAN);
            limit(offset() + FIELD_OFFSET_SESSION_EXPIRY + FIELD_SIZE_SESSION_EXPIRY);
            return this;
        }

        /**
         * Wraps the reusable string builder for the assigned client id after the kind byte.
         */
        private String16FW.Builder assignedClientId()
        {
            final int newLimit = maxLimit();
            checkLimit(newLimit, maxLimit());
            if (assignedClientIdRW == null)
            {
                assignedClientIdRW = new String16FW.Builder(ByteOrder.BIG_ENDIAN);
            }
            return assignedClientIdRW
                .wrap(buffer(), offset() + FIELD_OFFSET_ASSIGNED_CLIENT_ID, newLimit);
        }

        /**
         * UTF-8 encodes value. The limit follows the built child string.
         */
        public Builder assignedClientId(
            String value)
        {
            kind(KIND_ASSIGNED_CLIENT_ID);
            String16FW.Builder assignedClientId = assignedClientId();
                assignedClientId.set(value, StandardCharsets.UTF_8);

            limit(assignedClientId.build().limit());
            return this;
        }

        public Builder assignedClientId(
            final StringFW value)
        {
            kind(KIND_ASSIGNED_CLIENT_ID);

            String16FW.Builder assignedClientId = assignedClientId();
                assignedClientId.set(value);

            limit(assignedClientId.build().limit());
            return this;
        }

        /**
         * Takes a short, while serverKeepAlive masks it to unsigned, so (short) -1 reads back as
         * 65535. The limit becomes offset + 3.
         */
        public Builder serverKeepAlive(
            short value)
        {
            kind(KIND_SERVER_KEEP_ALIVE);
            buffer().putShort(offset() + FIELD_OFFSET_SERVER_KEEP_ALIVE, value, ByteOrder.BIG_ENDIAN);
            limit(offset() + FIELD_OFFSET_SERVER_KEEP_ALIVE + FIELD_SIZE_SERVER_KEEP_ALIVE);
            return this;
        }

        private String16FW.Builder authenticationMethod()
        {
            final int newLimit = maxLimit();
            checkLimit(newLimit, maxLimit());
            if (authenticationMethodRW == null)
            {
                authenticationMethodRW = new String16FW.Builder(ByteOrder.BIG_ENDIAN);
            }
            return authenticationMethodRW
                .wrap(buffer(), offset() + FIELD_OFFSET_AUTHENTICATION_METHOD, newLimit);
        }

        /**
         * UTF-8 encodes the method name after the kind byte. The limit follows the built child.
         */
        public Builder authenticationMethod(
            String value)
        {
            kind(KIND_AUTHENTICATION_METHOD);
            String16FW.Builder authenticationMethod = authenticationMethod();
                authenticationMethod.set(value, StandardCharsets.UTF_8);

            limit(authenticationMethod.build().limit());
            return this;
        }

        public Builder authenticationMethod(
            final StringFW value)
        {
            kind(KIND_AUTHENTICATION_METHOD);

            String16FW.Builder authenticationMethod = authenticationMethod();
                authenticationMethod.set(value);

            limit(authenticationMethod.build().limit());
            return this;
        }

        private BinaryFW.Builder authenticationData()
        {
            final int newLimit = maxLimit();
            checkLimit(newLimit, maxLimit());
            if (authenticationDataRW == null)
            {
                authenticationDataRW = new BinaryFW.Builder();
            }
            return authenticationDataRW
                .wrap(buffer(), offset() + FIELD_OFFSET_AUTHENTICATION_DATA, newLimit);
        }

        /**
         * The mutator fills the binary child, and the property then ends where that child ends.
         */
        public Builder authenticationData(
            Consumer<BinaryFW.Builder> mutator)
        {
            kind(KIND_AUTHENTICATION_DATA);

            BinaryFW.Builder authenticationData = authenticationData();
            mutator.accept(authenticationData);

            limit(authenticationData.build().limit());
            return this;
        }

        /**
         * Verbatim copy of an encoded BinaryFW at the current limit, after checking the new limit
         * against maxLimit.
         */
        public Builder authenticationData(
            BinaryFW field)
        {
            kind(KIND_AUTHENTICATION_DATA);

            final int fieldSizeofLength = field.sizeof();
            final int newLimit = limit() + fieldSizeofLength;

            MqttPropertyFW.checkLimit(newLimit, maxLimit());

            buffer().putBytes(limit(), field.buffer(), field.offset(), fieldSizeofLength);

            limit(newLimit);

            return this;
        }

        /**
         * One-byte flag at offset + 1. The limit becomes offset + 2.
         */
        public Builder requestProblemInformation(
            byte value)
        {
            kind(KIND_REQUEST_PROBLEM_INFORMATION);
            buffer().putByte(offset() + FIELD_OFFSET_REQUEST_PROBLEM_INFORMATION, value);
            limit(offset() + FIELD_OFFSET_REQUEST_PROBLEM_INFORMATION + FIELD_SIZE_REQUEST_PROBLEM_INFORMATION);
            return this;
        }

        /**
         * Writes the int big-endian, matching the willDelayInterval reader. The limit becomes
         * offset + 5.
         */
        public Builder willDelayInterval(
            int value)
        {
            kind(KIND_WILL_DELAY_INTERVAL);
            buffer().putInt(offset() + FIELD_OFFSET_WILL_DELAY_INTERVAL, value, ByteOrder.BIG_ENDIAN);
            limit(offset() + FIELD_OFFSET_WILL_DELAY_INTERVAL + FIELD_SIZE_WILL_DELAY_INTERVAL);
            return this;
        }

        /**
         * One-byte flag. The limit becomes offset + 2.
         */
        public Builder requestResponseInformation(
            byte value)
        {
            kind(KIND_REQUEST_RESPONSE_INFORMATION);
            buffer().putByte(offset() + FIELD_OFFSET_REQUEST_RESPONSE_INFORMATION, value);
            limit(offset() + FIELD_OFFSET_REQUEST_RESPONSE_INFORMATION + FIELD_SIZE_REQUEST_RESPONSE_INFORMATION);
            return this;
        }

        private String16FW.Builder responseInformation()
        {
            final int newLimit = maxLimit();
            checkLimit(newLimit, maxLimit());
            if (responseInformationRW == null)
            {
                responseInformationRW = new String16FW.Builder(ByteOrder.BIG_ENDIAN);
            }
            return responseInformationRW
                .wrap(buffer(), offset() + FIELD_OFFSET_RESPONSE_INFORMATION, newLimit);
        }

        /**
         * UTF-8 encodes value after the kind byte. The limit follows the built child.
         */
        public Builder responseInformation(
            String value)
        {
            kind(KIND_RESPONSE_INFORMATION);
            String16FW.Builder responseInformation = responseInformation();
                responseInformation.set(value, StandardCharsets.UTF_8);

            limit(responseInformation.build().limit());
            return this;
        }

        public Builder responseInformation(
            final StringFW value)
        {
            kind(KIND_RESPONSE_INFORMATION);

            String16FW.Builder responseInformation = responseInformation();
                responseInformation.set(value);

            limit(responseInformation.build().limit());
            return this;
        }

        private String16FW.Builder serverReference()
        {
            final int newLimit = maxLimit();
            checkLimit(newLimit, maxLimit());
            if (serverReferenceRW == null)
            {
                serverReferenceRW = new String16FW.Builder(ByteOrder.BIG_ENDIAN);
            }
            return serverReferenceRW
                .wrap(buffer(), offset() + FIELD_OFFSET_SERVER_REFERENCE, newLimit);
        }

        /**
         * UTF-8 encodes value after the kind byte. The limit follows the built child.
         */
        public Builder serverReference(
            String value)
        {
            kind(KIND_SERVER_REFERENCE);
            String16FW.Builder serverReference = serverReference();
                serverReference.set(value, StandardCharsets.UTF_8);

            limit(serverReference.build().limit());
            return this;
        }

        public Builder serverReference(
            final StringFW value)
        {
            kind(KIND_SERVER_REFERENCE);

            String16FW.Builder serverReference = serverReference();
                serverReference.set(value);

            limit(serverReference.build().limit());
            return this;
        }

        private String16FW.Builder reasonString()
        {
            final int newLimit = maxLimit();
            checkLimit(newLimit, maxLimit());
            if (reasonStringRW == null)
            {
                reasonStringRW = new String16FW.Builder(ByteOrder.BIG_ENDIAN);
            }
            return reasonStringRW
                .wrap(buffer(), offset() + FIELD_OFFSET_REASON_STRING, newLimit);
        }

        /**
         * UTF-8 encodes value after the kind byte. The limit follows the built child.
         */
        public Builder reasonString(
            String value)
        {
            kind(KIND_REASON_STRING);
            String16FW.Builder reasonString = reasonString();
                reasonString.set(value, StandardCharsets.UTF_8);

            limit(reasonString.build().limit());
            return this;
        }

        public Builder reasonString(
            final StringFW value)
        {
            kind(KIND_REASON_STRING);

            String16FW.Builder reasonString = reasonString();
                reasonString.set(value);

            limit(reasonString.build().limit());
            return this;
        }

        /**
         * Two-byte value. The limit becomes offset + 3, and a negative short reads back through
         * the 0xFFFF mask as 32768 to 65535.
         */
        public Builder receiveMaximum(
            short value)
        {
            kind(KIND_RECEIVE_MAXIMUM);
            buffer().putShort(offset() + FIELD_OFFSET_RECEIVE_MAXIMUM, value, ByteOrder.BIG_ENDIAN);
            limit(offset() + FIELD_OFFSET_RECEIVE_MAXIMUM + FIELD_SIZE_RECEIVE_MAXIMUM);
            return this;
        }

        public Builder topicAliasMaximum(
            short value)
        {
            kind(KIND_TOPIC_ALIAS_MAXIMUM);
            buffer().putShort(offset() + FIELD_OFFSET_TOPIC_ALIAS_MAXIMUM, value, ByteOrder.BIG_ENDIAN);
            limit(offset() + FIELD_OFFSET_TOPIC_ALIAS_MAXIMUM + FIELD_SIZE_TOPIC_ALIAS_MAXIMUM);
            return this;
        }

        /**
         * Same two-byte pattern as receiveMaximum and topicAliasMaximum, with the limit at offset
         * + 3.
         */
        public Builder topicAlias(
            short value)
        {
            kind(KIND_TOPIC_ALIAS);
            buffer().putShort(offset() + FIELD_OFFSET_TOPIC_ALIAS, value, ByteOrder.BIG_ENDIAN);
            limit(offset() + FIELD_OFFSET_TOPIC_ALIAS + FIELD_SIZE_TOPIC_ALIAS);
            return this;
        }

        /**
         * One-byte value, written without a range check. The limit becomes offset + 2.
         */
        public Builder maximumQoS(
            byte value)
        {
            kind(KIND_MAXIMUM_QO_S);
            buffer().putByte(offset() + FIELD_OFFSET_MAXIMUM_QO_S, value);
            limit(offset() + FIELD_OFFSET_MAXIMUM_QO_S + FIELD_SIZE_MAXIMUM_QO_S);
            return this;
        }

        public Builder retainAvailable(
            byte value)
        {
            kind(KIND_RETAIN_AVAILABLE);
            buffer().putByte(offset() + FIELD_OFFSET_RETAIN_AVAILABLE, value);
            limit(offset() + FIELD_OFFSET_RETAIN_AVAILABLE + FIELD_SIZE_RETAIN_AVAILABLE);
            return this;
        }

        /**
         * Wraps the reusable user-property builder after the kind byte, with room up to maxLimit.
         */
        private MqttUserPropertyFW.Builder userProperty()
        {
            final int newLimit = maxLimit();
            checkLimit(newLimit, maxLimit());
            if (userPropertyRW == null)
            {
                userPropertyRW = new MqttUserPropertyFW.Builder();
            }
            return userPropertyRW
                .wrap(buffer(), offset() + FIELD_OFFSET_USER_PROPERTY, newLimit);
        }

        /**
         * The mutator fills the user property through the child builder. The built child's limit
         * then becomes this property's limit.
         */
        public Builder userProperty(
            Consumer<MqttUserPropertyFW.Builder> mutator)
        {
            kind(KIND_USER_PROPERTY);

            MqttUserPropertyFW.Builder userProperty = userProperty();
            mutator.accept(userProperty);

            limit(userProperty.build().limit());
            return this;
        }

        /**
         * Verbatim copy of an encoded user property at the current limit, after checking the new
         * limit against maxLimit.
         */
        public Builder userProperty(
            MqttUserPropertyFW field)
        {
            kind(KIND_USER_PROPERTY);

            final int fieldSizeofLength = field.sizeof();
            final int newLimit = limit() + fieldSizeofLength;

            MqttPropertyFW.checkLimit(newLimit, maxLimit());

            buffer().putBytes(limit(), field.buffer(), field.offset(), fieldSizeofLength);

            limit(newLimit);

            return this;
        }

        /**
         * Takes a signed int, while maximumPacketSize reads it back unsigned, so Integer.MIN_VALUE
         * reads back as 2147483648. The limit becomes offset + 5.
         */
        public Builder maximumPacketSize(
            int value)
        {
            kind(KIND_MAXIMUM_PACKET_SIZE);
            buffer().putInt(offset() + FIELD_OFFSET_MAXIMUM_PACKET_SIZE, value, ByteOrder.BIG_ENDIAN);
            limit(offset() + FIELD_OFFSET_MAXIMUM_PACKET_SIZE + FIELD_SIZE_MAXIMUM_PACKET_SIZE);
            return this;
        }

        /**
         * The three availability setters each write one byte and set the limit to offset + 2.
         */
        public Builder wildcardSubscriptionAvailable(
            byte value)
        {
            kind(KIND_WILDCARD_SUBSCRIPTION_AVAILABLE);
            buffer().putByte(offset() + FIELD_OFFSET_WILDCARD_SUBSCRIPTION_AVAILABLE, value);
            limit(offset() + FIELD_OFFSET_WILDCARD_SUBSCRIPTION_AVAILABLE + FIELD_SIZE_WILDCARD_SUBSCRIPTION_AVAILABLE);
            return this;
        }

        public Builder subscriptionIdsAvailable(
            byte value)
        {
            kind(KIND_SUBSCRIPTION_IDS_AVAILABLE);
            buffer().putByte(offset() + FIELD_OFFSET_SUBSCRIPTION_IDS_AVAILABLE, value);
            limit(offset() + FIELD_OFFSET_SUBSCRIPTION_IDS_AVAILABLE + FIELD_SIZE_SUBSCRIPTION_IDS_AVAILABLE);
            return this;
        }

        public Builder sharedSubscriptionAvailable(
            byte value)
        {
            kind(KIND_SHARED_SUBSCRIPTION_AVAILABLE);
            buffer().putByte(offset() + FIELD_OFFSET_SHARED_SUBSCRIPTION_AVAILABLE, value);
            limit(offset() + FIELD_OFFSET_SHARED_SUBSCRIPTION_AVAILABLE + FIELD_SIZE_SHARED_SUBSCRIPTION_AVAILABLE);
            return this;
        }

        /**
         * Narrows the return type to Builder so chained calls reach this class's setters. It must
         * be called before any setter, because every setter writes relative to the buffer and
         * offset recorded here.
         */
        @Override
        public Builder wrap(
            MutableDirectBuffer buffer,
            int offset,
            int maxLimit)
        {
            super.wrap(buffer, offset, maxLimit);
            return this;
        }
    }
}
