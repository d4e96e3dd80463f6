/*
 * Converts a legacy message to its protobuf Message with toProtobuf and refills this object from
 * one with fromProtobuf.
 */
package com.lorbetec.proto.api;

import com.google.protobuf.Message;

/**
 * A legacy message that can be turned into its protobuf equivalent and filled back from one.
 */
public interface IProtobufSerializable {

    Message toProtobuf();

    void fromProtobuf(Message message);
}
