package com.renrilin.messaging;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.messaging.util.RequestIdMethodCache;
import com.renrilin.utils.LangUtils;
import com.lorbetec.proto.api.BaseMessageIdMap;
import com.lorbetec.proto.api.Code42MessageOptions;
import com.lorbetec.proto.api.CompressionType;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.lang.reflect.Method;

/**
 * HTTP message wrapper for instances of generated protobuf messages.
 *
 */
public class ProtoWrapper implements IMessage {
    static final long serialVersionUID = -1;
    /**
     * All messages wrapped by ProtoWrapper should have this uid. This was added to avoid confusion of using the message
     * uid in the protobuf definitions, which is like uid 5010.
     */
    public static final short REMOTE_ID = -1;
    private final static Logger log = LoggerFactory.getLogger(ProtoWrapper.class);

    // Use getSession and setSession and do not access this directly.
    private IMessageSession session;

    /**
     * Builders are (NOT) serializable; therefore ProtoWrapper should only contain messages and those messages should
     * only ever be built
     */
    private Message message;
    private boolean highPriority;
    private Code42MessageOptions messageOptions;

    /**
     * Leaves messageOptions null. The option getters below rely on assert, which only checks when
     * assertions are enabled.
     */
    public ProtoWrapper() {
    }

    protected ProtoWrapper(Code42MessageOptions newMessageOptions) {
        setMessageOptions(newMessageOptions);
    }

    /**
     * @return FIXME: get rid of getRemoteId()
     */
    @Deprecated
    @Override
    public long getRemoteId() {
        // Every wrapper reports REMOTE_ID; the message uid is getMessageUid().
        return REMOTE_ID;
    }

    /**
     * Returns 0 when there is no message or its class is not registered.
     */
    public short getMessageUid() {
        if (message == null) {
            return 0;
        }
        Code42MessageOptions options = BaseMessageIdMap.getOptionsByClass(message.getClass());
        return (options == null ? (short) 0 : options.getMessageUid());
    }

    /**
     * Returns the clientGUID of the remote sender of this message.
     *
     * @return the remote peer guid, or -1 if there is no session
     */
    public long getRemoteGuid() {
        if (session != null) {
            return session.getRemotePeerGuid();
        }

        return -1L;
    }

    public void setHighPriority(boolean value) {
        highPriority = value;
    }

    public boolean getHighPriority() {
        return highPriority;
    }

    public boolean getIsRequest() {
        assert (messageOptions != null);
        return messageOptions.isRequest();
    }

    public boolean getIsResponse() {
        assert (messageOptions != null);
        return messageOptions.isResponse();
    }

    public CompressionType getCompressionType() {
        assert (messageOptions != null);
        return messageOptions.getCompressionType();
    }

    /**
     * @return the requestId for this message - if this is not a request (or response) message this method will
     * return 0.
     */
    public long getRequestId() {
        // Only request and response wrappers carry an ID. The ID is read through a cached
        // reflective getter, and any reflection failure also yields 0.
        if (!(this instanceof RequestProtoWrapper) && !(this instanceof ResponseProtoWrapper)) {
            //not a request message, or response - no requestId
            log.info("Asked for requestId from non-request message {}, returning 0",
                    new Object[]{message.getClass().getName()});
            return 0;
        }

        Class<?> messageClass = this.getMessage().getClass();
        try {
            Method m = RequestIdMethodCache.obtainGetRequestIdMethodForClass(messageClass);
            return (Long) m.invoke(this.getMessage(), (Object[]) null);
        } catch (Exception e) {
            log.info("could not getRequestId dynamically on class " + messageClass.getName(), e);
            return 0;
        }
    }

    /**
     * Called to automatically set the requestId for requests (Annotated as is_request on the protobuf message definition)
     *
     * @param requestId
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void setRequestId(long requestId) {
        // Protobuf messages are immutable, so the ID is set on a builder and the rebuilt message
        // replaces the current one. References to the old message do not see the ID.
        if (!(this instanceof RequestProtoWrapper) && !(this instanceof ResponseProtoWrapper)) {
            throw new DebugRuntimeException("Could not set the request ID. The message is not a request or response message");
        }

        if (getMessage() == null) {
            throw new DebugRuntimeException(
                    "Could not set the request ID. The underlying message is null.");
        }
        Message.Builder myBuilder = this.getMessage().toBuilder();
        try {
            Method mSetRequestId = RequestIdMethodCache.obtainSetRequestIdMethodForClass(myBuilder.getClass());
            // If the builder has no request ID setter, the message is left unchanged without
            // notice.
            if (mSetRequestId != null) {
                mSetRequestId.invoke(myBuilder, requestId);
                Method buildMethod = myBuilder.getClass().getMethod("build", (Class[]) null);
                Object finalMessage = buildMethod.invoke(myBuilder, (Object[]) null);
                this.setMessage((Message) finalMessage);
            }

        } catch (Exception e) {
            log.info("Could not setRequestId on the message with requestId: " + requestId);
        }
    }

    public void reply(Message message) throws MessageException {
        reply(ProtoFactory.wrapMessage(message));
    }

    /**
     * A null session gives MessageException; a closed one gives SessionClosedException.
     */
    protected void reply(IMessage message) throws MessageException {
        IMessageSession s = this.getSession();
        if (s == null) {
            throw new MessageException("Session is null");
        }

        if (s.isClosed()) {
            throw new SessionClosedException();
        }

        s.sendMessage(message);
    }

    @Override
    public IMessageSession getSession() {
        return this.session;
    }

    /**
     * Hook run by ProtoFactory.buildProtoMessage after the session is set. Subclasses may override
     * it.
     */
    public void loadMessageContext() {
    }

    @Override
    public void setSession(IMessageSession session) {
        this.session = session;
    }

    protected void setMessageOptions(Code42MessageOptions options) {
        this.messageOptions = options;
    }

    public Code42MessageOptions getMessageOptions() {
        return messageOptions;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public void reply(IResponseMessage replyMessage) throws MessageException {
        IMessageSession s = getSession();
        if (s == null) {
            throw new MessageException("Session is null");
        }

        if (s.isClosed()) {
            throw new SessionClosedException();
        }
        s.sendMessage(replyMessage);
    }

    @Override
    public String toString() {
        String msgType = null;
        String msgStr = null;
        if (message != null) {
            msgStr = LangUtils.getLoggableMessageString(message);
            msgType = message.getClass().getSimpleName();
        }
        return "ProtoWrapper [session=" + session + ", messageType=" + msgType + ", highPriority=" + highPriority +
                ", messageOptions=" + messageOptions +
                ", message=" + msgStr + "]";
    }

    @Override
    public byte[] toBytes() {
        if (message == null) {
            return null;
        }

        return message.toByteArray();
    }

    /**
     * The current message supplies the target type, so one must be set before calling. On a parse
     * error the old message is kept and only a warning is logged.
     */
    @Override
    public void fromBytes(byte[] bytes) {
        if (bytes == null) {
            message = null;
        } else {
            try {
                message = message.newBuilderForType()
                        .mergeFrom(bytes, BaseMessageIdMap.getExtensionRegistry()).build();
            } catch (InvalidProtocolBufferException e) {
                log.warn("Could not build protobuf; messageUid={}, session={}", getMessageUid(), session, e);
            }
        }
    }

    /**
     * Length is used for purposes of (among other things) throttling the bandwidth of nodes. Returns length or the size of
     * the message payload.
     */
    @Override
    public int length() {
        // Serialized payload size, used among other things for throttling. A message must be set.
        return message.getSerializedSize();
    }

    @Override
    public Class<?> getActualMessageClass() {
        return (message == null ? null : message.getClass());
    }

}
