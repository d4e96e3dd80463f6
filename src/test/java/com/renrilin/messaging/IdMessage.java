/*
 * Wraps a DynamicMessage in a Java message class so that protobuf code written for generated
 * classes can be tested without protoc. A shared file descriptor defines Request and Response,
 * each with one int64 field numbered 1, and every read is passed to the wrapped DynamicMessage.
 * The abstract method of re-wraps a new DynamicMessage in the same subclass, so builders, parsers
 * and default instances keep returning Request or Response. Builder holds the message it came from
 * and uses that message's of when it builds.
 */
package com.renrilin.messaging;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.util.Map;

/**
 * Two test messages with the members protoc generates for "int64 request_id = 1;"
 * (getDefaultInstance, getRequestId, builder setRequestId), built on DynamicMessage so no protoc runs.
 */
public abstract class IdMessage extends AbstractMessage {
    private static final FileDescriptor FILE;

    static {
        // One field definition serves both message types; clone gives Request its own copy, so
        // renaming the original to Response does not rename Request.
        DescriptorProto.Builder type = DescriptorProto.newBuilder()
                .addField(FieldDescriptorProto.newBuilder().setName("request_id").setNumber(1)
                        .setType(FieldDescriptorProto.Type.TYPE_INT64));
        try {
            // Request is added first and Response second, the index order the DEFAULT fields read
            // from getMessageTypes.
            FILE = FileDescriptor.buildFrom(FileDescriptorProto.newBuilder().setName("id_message.proto")
                    .addMessageType(type.clone().setName("Request")).addMessageType(type.setName("Response"))
                    .build(), new FileDescriptor[0]);
        } catch (Exception e) {
            // If the descriptor fails validation, loading the class fails, so no message can exist
            // without a complete FILE.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Package-private so subclasses and the builder can reach the wrapped message; its descriptor
     * decides whether this is a Request or a Response.
     */
    final DynamicMessage m;

    IdMessage(DynamicMessage m) {
        this.m = m;
    }

    /**
     * Each subclass returns a wrapper of its own type around m, and every path that creates a new
     * message goes through this method.
     */
    abstract IdMessage of(DynamicMessage m);

    public long getRequestId() {
        // The field is looked up by number on the wrapped descriptor. DynamicMessage returns int64
        // values as Long, and an unset field gives its default of 0.
        return (Long) m.getField(m.getDescriptorForType().findFieldByNumber(1));
    }

    public static final class Request extends IdMessage {
        /**
         * Index 0 is Request, as added to FILE; this shared instance is what getDefaultInstance
         * returns.
         */
        private static final Request DEFAULT = new Request(DynamicMessage.getDefaultInstance(FILE.getMessageTypes().get(0)));

        Request(DynamicMessage m) { super(m); }

        public static Request getDefaultInstance() { return DEFAULT; }

        IdMessage of(DynamicMessage m) { return new Request(m); }
    }

    public static final class Response extends IdMessage {
        private static final Response DEFAULT = new Response(DynamicMessage.getDefaultInstance(FILE.getMessageTypes().get(1)));

        Response(DynamicMessage m) { super(m); }

        public static Response getDefaultInstance() { return DEFAULT; }

        IdMessage of(DynamicMessage m) { return new Response(m); }
    }

    @Override public Descriptor getDescriptorForType() { return m.getDescriptorForType(); }
    @Override public Map<FieldDescriptor, Object> getAllFields() { return m.getAllFields(); }
    @Override public boolean hasField(FieldDescriptor f) { return m.hasField(f); }
    @Override public Object getField(FieldDescriptor f) { return m.getField(f); }
    @Override public int getRepeatedFieldCount(FieldDescriptor f) { return m.getRepeatedFieldCount(f); }
    @Override public Object getRepeatedField(FieldDescriptor f, int i) { return m.getRepeatedField(f, i); }
    @Override public UnknownFieldSet getUnknownFields() { return m.getUnknownFields(); }
    /**
     * Builds a fresh wrapper on each call, so default instances are equal by content, not
     * identical.
     */
    @Override public IdMessage getDefaultInstanceForType() { return of(DynamicMessage.getDefaultInstance(m.getDescriptorForType())); }
    /**
     * newBuilderForType starts empty and toBuilder starts from this message's fields; both keep
     * this message as the prototype for build.
     */
    @Override public Builder newBuilderForType() { return new Builder(this, DynamicMessage.newBuilder(m.getDescriptorForType())); }
    @Override public Builder toBuilder() { return new Builder(this, m.toBuilder()); }

    @Override
    public Parser<IdMessage> getParserForType() {
        // Parses with the wrapped message's parser, then re-wraps the result so callers get a
        // Request or a Response.
        return new AbstractParser<IdMessage>() {
            @Override
            public IdMessage parsePartialFrom(CodedInputStream in, ExtensionRegistryLite r) throws InvalidProtocolBufferException {
                return of(m.getParserForType().parsePartialFrom(in, r));
            }
        };
    }

    public static final class Builder extends AbstractMessage.Builder<Builder> {
        /**
         * The message this builder came from; only its subclass matters, through of.
         */
        private final IdMessage type;
        private final DynamicMessage.Builder b;

        Builder(IdMessage type, DynamicMessage.Builder b) {
            this.type = type;
            this.b = b;
        }

        /**
         * The long is boxed to Long, the type DynamicMessage requires for an int64 field.
         */
        public Builder setRequestId(long id) { return setField(b.getDescriptorForType().findFieldByNumber(1), id); }

        @Override public IdMessage build() { return type.of(b.build()); }
        @Override public IdMessage buildPartial() { return type.of(b.buildPartial()); }
        /**
         * There are no required fields, so a builder is always complete.
         */
        @Override public boolean isInitialized() { return true; }
        @Override public Descriptor getDescriptorForType() { return b.getDescriptorForType(); }
        @Override public IdMessage getDefaultInstanceForType() { return type.getDefaultInstanceForType(); }
        @Override public Map<FieldDescriptor, Object> getAllFields() { return b.getAllFields(); }
        @Override public boolean hasField(FieldDescriptor f) { return b.hasField(f); }
        @Override public Object getField(FieldDescriptor f) { return b.getField(f); }
        @Override public Builder setField(FieldDescriptor f, Object v) { b.setField(f, v); return this; }
        @Override public Builder clearField(FieldDescriptor f) { b.clearField(f); return this; }
        @Override public int getRepeatedFieldCount(FieldDescriptor f) { return b.getRepeatedFieldCount(f); }
        @Override public Object getRepeatedField(FieldDescriptor f, int i) { return b.getRepeatedField(f, i); }
        @Override public Builder setRepeatedField(FieldDescriptor f, int i, Object v) { b.setRepeatedField(f, i, v); return this; }
        @Override public Builder addRepeatedField(FieldDescriptor f, Object v) { b.addRepeatedField(f, v); return this; }
        @Override public UnknownFieldSet getUnknownFields() { return b.getUnknownFields(); }
        @Override public Builder setUnknownFields(UnknownFieldSet u) { b.setUnknownFields(u); return this; }
        @Override public Message.Builder newBuilderForField(FieldDescriptor f) { return b.newBuilderForField(f); }
    }
}
