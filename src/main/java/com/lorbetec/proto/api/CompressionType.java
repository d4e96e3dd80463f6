/*
 * Lists the two wire compressions a message's options can name: none or gzip.
 */
package com.lorbetec.proto.api;

/**
 * How a message's bytes are compressed on the wire, as set in its message options.
 */
public enum CompressionType {
    NONE,
    GZIP
}
