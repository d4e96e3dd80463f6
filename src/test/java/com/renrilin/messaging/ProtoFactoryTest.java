/*
 * Registers four message types under fixed uids, then drives ProtoFactory through wrapping,
 * serialising, rebuilding from bytes and replying over a recording session. The registration flags
 * decide which wrapper a message gets: request, response, or discardable when neither flag is set,
 * and a type with both flags is refused. The tests depend on the @BeforeAll registration running
 * first and on BaseMessageIdMap being shared static state.
 */
package com.renrilin.messaging;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.CapturedLog;
import com.lorbetec.proto.api.BaseMessageIdMap;
import com.lorbetec.proto.api.Code42MessageOptions;
import com.lorbetec.proto.api.CompressionType;
import com.google.protobuf.BoolValue;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.StringValue;
import com.google.protobuf.Timestamp;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ProtoFactoryTest {
    /**
     * The uids the registrations below bind to; they are shorts, the type that hasOptionsForUid
     * and getDefaultInstanceForUid take.
     */
    static final short REQUEST = 30001, RESPONSE = 30002, PLAIN = 30003, BOTH = 30004;

    /** A session that records what is sent through it and keeps contexts by request ID. */
    static class TestSession implements IMessageSession {
        /**
         * Every reply sent over the session lands here, so tests read sent messages back in send
         * order.
         */
        final List<IMessage> sent = new ArrayList<>();
        /**
         * A test fills this before a response arrives; a request id with no entry gives null.
         */
        final Map<Long, MessageContext> contexts = new HashMap<>();
        boolean closed;

        /**
         * The fixed guid lets tests check that a received wrapper takes its remote guid from the
         * session.
         */
        public long getRemotePeerGuid() { return 77L; }
        public boolean isClosed() { return closed; }
        public void sendMessage(IMessage message) { sent.add(message); }
        public MessageContext getMessageContext(long requestId) { return contexts.get(requestId); }
    }

    @BeforeAll
    static void register() {
        // Request sets the flags later read back as request and high priority, and Response is a
        // response compressed with GZIP. StringValue sets neither flag and is wrapped as
        // discardable, while Timestamp sets both and is refused.
        BaseMessageIdMap.register(new Code42MessageOptions(IdMessage.Request.class, REQUEST, true, false, true, CompressionType.NONE));
        BaseMessageIdMap.register(new Code42MessageOptions(IdMessage.Response.class, RESPONSE, false, true, false, CompressionType.GZIP));
        BaseMessageIdMap.register(new Code42MessageOptions(StringValue.class, PLAIN, false, false, false, CompressionType.NONE));
        BaseMessageIdMap.register(new Code42MessageOptions(Timestamp.class, BOTH, true, true, false, CompressionType.NONE));
    }

    @Test
    void requestRoundTripsAndItsReplyCarriesItsId() throws Exception {
        TestSession session = new TestSession();
        ProtoWrapper request = ProtoFactory.wrapMessage(IdMessage.Request.getDefaultInstance());
        assertInstanceOf(RequestProtoWrapper.class, request);
        assertTrue(request.getIsRequest() && request.getHighPriority());
        // wrapMessage assigns a fresh non-zero request id on each call unless one is passed in.
        long id = request.getRequestId();
        assertNotEquals(0L, id);
        assertNotEquals(id, ProtoFactory.wrapMessage(request.getMessage()).getRequestId());
        assertEquals(42L, ProtoFactory.wrapMessage(request.getMessage(), 42L).getRequestId());

        byte[] bytes = request.toBytes();
        // length reports the serialised size, which equals the byte count.
        assertEquals(bytes.length, request.length());
        // Rebuilding from the uid and bytes restores the same message and request id, and the
        // session supplies the remote guid.
        ProtoWrapper received = ProtoFactory.buildProtoMessage(request.getMessageUid(), bytes, session);
        assertInstanceOf(RequestProtoWrapper.class, received);
        assertEquals(request.getMessage(), received.getMessage());
        assertEquals(id, received.getRequestId());
        assertEquals(77L, received.getRemoteGuid());

        // reply wraps the Response with the received request's id and sends it through the session
        // the request arrived on, using the compression registered for Response.
        received.reply(IdMessage.Response.getDefaultInstance());
        ResponseProtoWrapper reply = (ResponseProtoWrapper) session.sent.get(0);
        assertTrue(reply.getIsResponse());
        assertEquals(id, reply.getRequestId());
        assertEquals(CompressionType.GZIP, reply.getCompressionType());
        ResponseProtoWrapper wrapped = (ResponseProtoWrapper) ProtoFactory.wrapMessage(IdMessage.Response.getDefaultInstance(), false);
        // An already wrapped response is given the request id and sent as the same object, not
        // wrapped again.
        received.reply(wrapped);
        assertEquals(id, wrapped.getRequestId());
        assertSame(wrapped, session.sent.get(1));
    }

    @Test
    void responseIsBuiltBackWithTheRequestersContext() {
        TestSession session = new TestSession();
        Object receiver = new Object(), context = "ctx";
        // A response with request id 5 picks up this receiver and context from the session when it
        // is rebuilt.
        session.contexts.put(5L, new MessageContext(receiver, context));
        ProtoWrapper response = ProtoFactory.wrapMessage(IdMessage.Response.getDefaultInstance(), 5L);
        assertInstanceOf(ResponseProtoWrapper.class, response);
        // A response created locally has REMOTE_ID as its remote id.
        assertEquals(ProtoWrapper.REMOTE_ID, response.getRemoteId());

        // This overload reads from a CodedInputStream instead of a byte array.
        ResponseProtoWrapper received = (ResponseProtoWrapper) ProtoFactory.buildProtoMessage(RESPONSE,
                CodedInputStream.newInstance(response.toBytes()), session);
        assertEquals(5L, received.getRequestId());
        assertSame(receiver, received.getMessageReceiver());
        assertSame(context, received.getContext());
        // The registered default instance for the uid equals Response's own default by content.
        assertEquals(IdMessage.Response.getDefaultInstance(), ProtoFactory.getDefaultInstanceForUid(RESPONSE));
    }

    @Test
    void discardableMessageRoundTrips() throws Exception {
        TestSession session = new TestSession();
        DiscardableProtoWrapper discardable = ProtoFactory.wrapDiscardableMessage(StringValue.of("tick"));
        assertFalse(discardable.getIsRequest() || discardable.getIsResponse());
        // A discardable message carries request id 0.
        assertEquals(0L, discardable.getRequestId());
        assertEquals(ProtoWrapper.REMOTE_ID, discardable.getRemoteId());

        ProtoWrapper received = ProtoFactory.buildProtoMessage(PLAIN, discardable.toBytes(), session);
        assertEquals(StringValue.of("tick"), received.getMessage());
        ProtoWrapper filled = ProtoFactory.wrapMessage(StringValue.getDefaultInstance());
        // fromBytes fills an existing wrapper in place instead of building a new one.
        filled.fromBytes(discardable.toBytes());
        assertEquals(StringValue.of("tick"), filled.getMessage());

        // A reply to a discardable message is sent as a plain wrapper around the reply.
        received.reply(StringValue.of("tock"));
        assertEquals(StringValue.of("tock"), ((ProtoWrapper) session.sent.get(0)).getMessage());
    }

    @Test
    void refusals() {
        // A type registered as both request and response is refused, and the message names both
        // flags.
        DebugRuntimeException both = assertThrows(DebugRuntimeException.class, () -> ProtoFactory.wrapMessage(Timestamp.getDefaultInstance()));
        assertTrue(both.getMessage().contains("both is_request and is_response"));
        // BoolValue was never registered, and both wrap methods fail on it with a
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> ProtoFactory.wrapMessage(BoolValue.of(true)));
        assertThrows(NullPointerException.class, () -> ProtoFactory.wrapDiscardableMessage(BoolValue.of(true)));

        // Picks a uid with no registration, so the uid-based lookups below reject it.
        int unknown = ProtoFactory.findUnknownMessageUid();
        assertFalse(BaseMessageIdMap.hasOptionsForUid((short) unknown));
        assertThrows(IllegalArgumentException.class, () -> ProtoFactory.getDefaultInstanceForUid((short) unknown));
        assertThrows(IllegalArgumentException.class, () -> ProtoFactory.buildProtoMessage(unknown, new byte[0], null));
        // A lone 0xff byte is not a complete protobuf encoding. buildProtoMessage throws on it,
        // while fromBytes below only logs the failure along with the uid.
        assertThrows(DebugRuntimeException.class, () -> ProtoFactory.buildProtoMessage(PLAIN, new byte[]{(byte) 0xff}, null));
        try (CapturedLog log = new CapturedLog(ProtoWrapper.class)) {
            ProtoFactory.wrapMessage(StringValue.getDefaultInstance()).fromBytes(new byte[]{(byte) 0xff});
            assertTrue(log.text().contains("messageUid=" + PLAIN), log.text());
        }

        TestSession session = new TestSession();
        ProtoWrapper request = ProtoFactory.buildProtoMessage(REQUEST, ProtoFactory.wrapMessage(IdMessage.Request.getDefaultInstance()).toBytes(), session);
        session.closed = true;
        // Replying over a closed session throws SessionClosedException, and replying with no
        // session throws a plain MessageException; neither case sends anything.
        assertThrows(SessionClosedException.class, () -> request.reply(IdMessage.Response.getDefaultInstance()));
        request.setSession(null);
        MessageException noSession = assertThrows(MessageException.class, () -> request.reply(IdMessage.Response.getDefaultInstance()));
        assertFalse(noSession instanceof SessionClosedException);
        assertTrue(session.sent.isEmpty());
    }
}
