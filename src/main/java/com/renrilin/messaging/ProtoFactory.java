/*
 * Converts between protobuf messages and the wrapper types of the messaging layer. Outgoing
 * messages are looked up in BaseMessageIdMap, validated, and wrapped as a request, response,
 * discardable or plain ProtoWrapper, with request IDs generated or copied. Incoming bytes are
 * parsed through a per-uid default instance held in a static cache, then wrapped and bound to the
 * session. Legacy messages are translated both ways through the legacy type names the map records,
 * carrying request IDs and, for responses, the message context.
 */
package com.renrilin.messaging;

import com.renrilin.crypto.SecureRandomUtil;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.utils.UniqueId;
import com.lorbetec.proto.api.BaseMessageIdMap;
import com.lorbetec.proto.api.Code42MessageOptions;
import com.lorbetec.proto.api.IProtobufSerializable;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

/**
 * Helper class to build proper ProtoWrapper objects using protobuf message. This class leverages the messageUids generated in
 * the BaseMessageIdMap class. Use this class to retrieve the correct message type of these messages.
 *
 */
public class ProtoFactory {
    private final static Logger log = LoggerFactory.getLogger(ProtoFactory.class);

    /**
     * Loaded lazily and kept for the life of the class, since no size or expiry is set, so each
     * uid costs one reflective lookup. A failed load is not stored and is retried on the next
     * request. Unknown uids and classes without a usable static getDefaultInstance both throw from
     * load.
     */
    private static final LoadingCache<Short, Message> defaultInstanceCache = CacheBuilder.newBuilder().build(new CacheLoader<Short, Message>() {
        @Override
        public Message load(Short key) throws Exception {
            Code42MessageOptions options = BaseMessageIdMap.getOptionsByUid(key);
            if (options == null) {
                log.info("Failed to retrieve Code42MessageOptions for messageUid {}", key);
                throw new UnknownMessageException("Could not create an instance for messageUid. Invalid messageUid : "
                        + key);
            }
            Class<?> clazz = options.getClazz();
            try {
                log.trace("Caching default instance for messageUid {} : {}", key, clazz.getCanonicalName());
                // Null parameter types select the no-argument method, and the null receiver works
                // because getDefaultInstance is static.
                Method method = clazz.getMethod("getDefaultInstance", (Class[]) null);
                return (Message) (method.invoke(null, (Object[]) null));
            } catch (Exception e) {
                log.warn("Failed to create a default instance for message_uid {}", key);
                throw new IllegalArgumentException("Could not create an instance for messageUid " + key
                        + ". Not a valid protocol buffer message type");
            }
        }
    });

    /**
     * Gets a default instance of a protobuff message
     *
     * @param msgUid the protobuf message unique ID
     * @return default message instance of msgUid
     */
    public static Message getDefaultInstanceForUid(final short msgUid) {
        try {
            // Guava wraps checked exceptions from load in ExecutionException; the unchecked
            // IllegalArgumentException thrown there arrives instead as UncheckedExecutionException
            // and is not caught here.
            return defaultInstanceCache.get(msgUid);
        } catch (ExecutionException e) {
            throw new IllegalArgumentException("Error loading message instance for uid " + msgUid);
        }
    }

    /**
     * Wraps message into a DiscardableProtoWrapper object.
     *
     * @param innerMessage protobuf message
     * @return a DiscardableProtoWrapper
     */
    public static DiscardableProtoWrapper wrapDiscardableMessage(Message innerMessage) {
        // Unlike wrapMessage, no request or response subclass is chosen and no request ID is set.
        Code42MessageOptions messageOptions = BaseMessageIdMap.getOptionsByMessage(innerMessage);
        ArrayList<String> errors = validateMessageOptions(innerMessage, messageOptions);
        if (!errors.isEmpty()) {
            throw new DebugRuntimeException(buildValidationError(errors));
        }
        DiscardableProtoWrapper p = new DiscardableProtoWrapper(messageOptions);
        p.setMessage(innerMessage);
        // Priority comes only from the message options, so wrappers of one message type start with
        // the same value.
        p.setHighPriority(p.getMessageOptions().isHighPriority());

        return p;
    }

    public static ProtoWrapper wrapMessage(Message innerMessage) {
        // Always generates a request ID when the message type is a request.
        return wrapMessage(innerMessage, true);
    }

    /**
     * Wraps message into a ProtoWrapper object.
     *
     * @param innerMessage protobuf message
     * @return a ProtoWrapper
     */
    public static ProtoWrapper wrapMessage(Message innerMessage, boolean genRequestId) {
        Code42MessageOptions messageOptions = BaseMessageIdMap.getOptionsByMessage(innerMessage);
        ArrayList<String> errors = validateMessageOptions(innerMessage, messageOptions);
        if (!errors.isEmpty()) {
            throw new DebugRuntimeException(buildValidationError(errors));
        }
        ProtoWrapper p;

        // Validation has already rejected options that are both request and response, so at most
        // one branch applies; a message with neither flag becomes a plain ProtoWrapper.
        if (messageOptions.isRequest()) {
            p = new RequestProtoWrapper(messageOptions);
        } else if (messageOptions.isResponse()) {
            p = new ResponseProtoWrapper(messageOptions);
        } else {
            p = new ProtoWrapper(messageOptions);
        }

        p.setMessage(innerMessage);

        // Responses keep whatever ID the message already carries; the overload taking a requestId
        // sets it for them.
        if (genRequestId && p instanceof RequestProtoWrapper) {
            p.setRequestId(UniqueId.generateId());
        }

        p.setHighPriority(p.getMessageOptions().isHighPriority());

        return p;
    }

    public static ProtoWrapper wrapMessage(Message innerMessage, long requestId) {
        ProtoWrapper wrapper = wrapMessage(innerMessage);
        // For a request, the ID generated by wrapMessage is replaced by the given one; plain
        // wrappers are skipped because setRequestId throws for them.
        if (wrapper instanceof RequestProtoWrapper || wrapper instanceof ResponseProtoWrapper) {
            wrapper.setRequestId(requestId);
        }

        return wrapper;
    }

    private static ArrayList<String> validateMessageOptions(Message innerMessage, Code42MessageOptions options) {
        // A message type missing from BaseMessageIdMap gives null options and fails here with a
        // NullPointerException before any wrapper is made.
        Objects.requireNonNull(options);
        String className = innerMessage.getClass().getName();

        ArrayList<String> list = new ArrayList<>();

        if (options.isRequest() && options.isResponse()) {
            list.add(className + " is not valid. The message is defined with both is_request and is_response == true.");
        }

        return list;
    }

    private static String buildValidationError(ArrayList<String> brokenRules) {
        // Callers build this text only for a non-empty list, so the empty branch is not reached
        // from this class.
        if (brokenRules.size() == 0) {
            return "";
        }
        // Produces a header line followed by one rule per line, each ended with the platform line
        // separator.
        String eol = System.getProperty("line.separator");
        StringBuffer b = new StringBuffer();
        b.append("The following conditions were not satisfied:" + eol);
        for (String rule : brokenRules) {
            b.append(rule + eol);
        }
        return b.toString();
    }

    static boolean hasLegacyEquivalent(ProtoWrapper wrapper) {
        if (wrapper == null || wrapper.getMessage() == null) {
            return false;
        }
        // True only when the map records a legacy class name for the wrapped message's type.
        return BaseMessageIdMap.hasLegacyTypeNameForMessage(wrapper.getMessage());
    }

    static boolean hasProtoEquivalent(IProtobufSerializable message) {
        if (message == null) {
            return false;
        }
        // The lookup key is the legacy object's canonical class name.
        return BaseMessageIdMap.hasMessageForLegacyTypeName(message.getClass().getCanonicalName());
    }

    static ProtoWrapper convertToProtoMessage(IProtobufSerializable message) {
        if (!hasProtoEquivalent(message)) {
            throw new DebugRuntimeException("{} does not have a proto equivalent.", message.getClass());
        }

        // Stays 0 for messages that are neither RequestMessage nor ResponseMessage; wrapMessage
        // ignores it for plain wrappers.
        long requestId = 0L;
        if (message instanceof RequestMessage) {
            requestId = ((RequestMessage) message).getRequestId();
        } else if (message instanceof ResponseMessage) {
            requestId = ((ResponseMessage) message).getRequestId();
        }

        return wrapMessage(message.toProtobuf(), requestId);
    }

    static IMessage convertToLegacy(ProtoWrapper wrapper) {
        if (!hasLegacyEquivalent(wrapper)) {
            throw new DebugRuntimeException(String.valueOf(wrapper.getMessage() != null ? wrapper.getMessage().getClass() : wrapper.getClass()) + " does not have a legacy equivalent.");
        }

        try {
            // The legacy class is loaded by name and built with its public no-argument
            // constructor; a missing class or constructor ends in the catch below.
            final Class<?> legacyClass = Class.forName(BaseMessageIdMap.getLegacyTypeNameForMessage(wrapper.getMessage()));
            IProtobufSerializable legacyMessage = (IProtobufSerializable) legacyClass.newInstance();
            ((IMessage) legacyMessage).setSession(wrapper.getSession());
            // The ID is passed only when both wrapper and legacy message are of the request kind;
            // otherwise the plain fromProtobuf is used and no ID or context is carried.
            if (wrapper instanceof RequestProtoWrapper && legacyMessage instanceof RequestMessage) {
                RequestMessage msg = (RequestMessage) legacyMessage;
                msg.fromProtobuf(wrapper.getMessage(), ((RequestProtoWrapper) wrapper).getRequestId());
            } else if (wrapper instanceof ResponseProtoWrapper && legacyMessage instanceof ResponseMessage) {
                ResponseMessage msg = (ResponseMessage) legacyMessage;
                // Responses also get a context rebuilt from the wrapper's receiver.
                MessageContext ctx = rebuildMessageContext((ResponseProtoWrapper) wrapper);
                msg.fromProtobuf(wrapper.getMessage(), ((ResponseProtoWrapper) wrapper).getRequestId(), ctx);
            } else {
                legacyMessage.fromProtobuf(wrapper.getMessage());
            }
            return (IMessage) legacyMessage;

        } catch (Exception e) {
            throw new DebugRuntimeException("Could not create an instance of :"
                    + String.valueOf(wrapper.getMessage().getClass()), e);
        }
    }

    @SuppressWarnings("deprecation")
    private static MessageContext rebuildMessageContext(ResponseProtoWrapper wrapper) {
        Object context = wrapper.getContext();

        if (wrapper.getMessageReceiver() != null) {
            return new MessageContext(wrapper.getMessageReceiver(), context);
        } else {
            return new MessageContext(wrapper.getMessageReceiverProxyTarget(), context);
        }
    }

    public static ProtoWrapper buildProtoMessage(int msgUid, byte[] msgBytes, IMessageSession session) {
        // parse the bytes into a ProtoWrapper
        CodedInputStream protoStream = CodedInputStream.newInstance(msgBytes);
        // The uid is narrowed to a short in the overload below.
        return buildProtoMessage(msgUid, protoStream, session);
    }

    @SuppressWarnings("unchecked")
    public static ProtoWrapper buildProtoMessage(int msgUid, CodedInputStream protoInputStream, IMessageSession session) {
        // Build the right wrapper for this message
        Message defaultProtoInstance = getDefaultInstanceForUid((short) msgUid);

        // Get a protobuf parser from it and parse the bytes into a protobuf
        Parser<? extends Message> msgParser = defaultProtoInstance.getParserForType();

        Message parsedMessage;
        try {
            // The extension registry lets extension fields in the bytes be parsed rather than left
            // as unknown fields.
            parsedMessage = msgParser.parseFrom(protoInputStream,
                    BaseMessageIdMap.getExtensionRegistry());
            // False keeps the request ID that arrived in the parsed bytes instead of generating a
            // new one.
            ProtoWrapper wrapper = ProtoFactory.wrapMessage(parsedMessage, false);
            wrapper.setSession(session);
            // Runs after the session is attached; in ProtoWrapper itself it does nothing.
            wrapper.loadMessageContext();

            return wrapper;
        } catch (InvalidProtocolBufferException e) {
            throw new DebugRuntimeException("Failed to construct proto message from bytes. uid = {}, session = {}",
                    msgUid, session, e);
        }
    }

    // Find a msgUid which exists in neither the new Proto messages nor the old Legacy messages.
    public static int findUnknownMessageUid() {
        int uid;
        do {
            // Draws random ints until one is free in both maps. The proto map is checked with the
            // low 16 bits only, so 70000 is rejected if 4464 is taken, while the legacy map sees
            // the full int.
            uid = SecureRandomUtil.nextInt();
        } while (BaseMessageIdMap.hasOptionsForUid((short) uid) ||
                BaseLegacyMessageIdMap.hasUid(uid));

        return uid;
    }
}
