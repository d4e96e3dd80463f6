/*
 * Holds, immutably, the settings registered for one protobuf message class: the class, the short
 * uid that BaseMessageIdMap uses as its key, request and response flags, a priority flag and the
 * compression type. Instances are built once and passed to BaseMessageIdMap.register, which
 * indexes them by uid and by class.
 */
package com.lorbetec.proto.api;

import com.google.protobuf.Message;

/**
 * The options of one protobuf message class: its unique id on the wire, whether it is a request
 * or a response, its priority and its compression.
 */
public class Code42MessageOptions {
    private final Class<? extends Message> clazz;
    private final short messageUid;
    /**
     * Request and response are independent flags, and the constructor does not check them against
     * each other, so both or neither may be true.
     */
    private final boolean request;
    private final boolean response;
    private final boolean highPriority;
    private final CompressionType compressionType;

    public Code42MessageOptions(Class<? extends Message> clazz, short messageUid, boolean request, boolean response,
                                boolean highPriority, CompressionType compressionType) {
        this.clazz = clazz;
        this.messageUid = messageUid;
        this.request = request;
        this.response = response;
        this.highPriority = highPriority;
        this.compressionType = compressionType;
    }

    public Class<? extends Message> getClazz() {
        return clazz;
    }

    public short getMessageUid() {
        return messageUid;
    }

    public boolean isRequest() {
        return request;
    }

    public boolean isResponse() {
        return response;
    }

    public boolean isHighPriority() {
        return highPriority;
    }

    public CompressionType getCompressionType() {
        return compressionType;
    }

    @Override
    public String toString() {
        // Calls clazz.getName(), so it needs the class to be non-null.
        return "Code42MessageOptions [class=" + clazz.getName() + ", messageUid=" + messageUid + ", request=" + request
                + ", response=" + response + ", highPriority=" + highPriority + ", compressionType=" + compressionType
                + "]";
    }
}
