/*
 * Represents one segment handed out by a SharedMemory pool: a buffer that views part of the pool,
 * the pool offset just past it, and a freed flag. free hands the segment back through the pool,
 * which uses freeIndex and freed to reclaim space.
 */
package com.renrilin.nio;

import java.nio.ByteBuffer;

/**
 * A segment of a {@link SharedMemory} pool. The buffer is a view into the pool's array; it must be freed when no
 * longer needed, and must not be used after that.
 */
public class SharedMemoryBuffer {

    private final SharedMemory memory;
    private final ByteBuffer buffer;
    /** The pool offset just past this segment. */
    final int freeIndex;
    /** Set under the pool's lock once the owner has freed this segment. */
    boolean freed;

    SharedMemoryBuffer(SharedMemory memory, ByteBuffer buffer, int freeIndex) {
        this.memory = memory;
        this.buffer = buffer;
        this.freeIndex = freeIndex;
    }

    /**
     * @return the segment, positioned at its start with its length as the remaining bytes
     */
    public ByteBuffer getBuffer() {
        return buffer;
    }

    /**
     * Gives the segment back to the pool and wakes the threads waiting to allocate.
     */
    public void free() {
        // All bookkeeping happens in the pool, and this object only forwards itself to it.
        memory.free(this);
    }
}
