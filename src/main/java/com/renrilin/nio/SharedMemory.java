package com.renrilin.nio;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * <p>
 * Describes a shared memory pool implementation made up by a ring buffer.
 *
 */
public class SharedMemory
{
    private static final Logger log = LoggerFactory.getLogger(SharedMemory.class);
    /**
     * This array backs every buffer handed out. ByteBuffer.wrap shares the array, so buffers are
     * views into it, not copies.
     */
    private final byte[] b;
    /**
     * -1 means nothing is allocated. Otherwise this is the offset where the next allocation
     * starts. freeIndex is the end of the most recently freed buffer.
     */
    private int allocIndex = -1;
    private int freeIndex;
    private boolean closed;
    public static final int NO_HANDLE = -2;
    /**
     * All index state is read and changed under this lock. Waiters block on it until free() or
     * close().
     */
    private final Object[] monitor = new Object[0];
    private final WaitMonitor waitMonitor = new WaitMonitor(10);
    /**
     * The buffers not yet released, in allocation order. A buffer freed before an older one is released with it.
     */
    private final ArrayDeque<SharedMemoryBuffer> live = new ArrayDeque<>();

    /**
     * <p>
     * Constructs SharedMemory with set amount of available memory for allocation.
     * </p>
     *
     * @param size
     *        The size (in bytes) of the underlying ring buffer.
     */
    public SharedMemory(int size)
    {
        this.b = new byte[size];
    }

    /**
     * <p>
     * Closes the SharedMemory ring buffer and causes the next wake up of any thread waiting on the ring buffer to throw a
     * SharedMemoryClosedException.
     * </p>
     */
    public final void close()
    {
        // closed is set before notifyAll, so woken allocate() calls leave their loop and throw.
        closed = true;
        synchronized (monitor)
        {
            monitor.notifyAll();
        }
    }

    /**
     * <p>
     * Non-Blocking attempt to allocate a segment of the memory pool with the specific length.
     * </p>
     *
     * @param length
     *        Length, in bytes, of the requested chunk of memory for use.
     * @return {@link SharedMemoryBuffer} with the requested amount of memory or null if no memory was available. The returned
     *         SharedMemoryBuffer must be freed when it is no longer needed. {@see SharedMemoryBuffer#free}
     * @throws SharedMemoryClosedException
     *         If the SharedMemory ring buffer is closed.
     */
    public final SharedMemoryBuffer tryAllocate(int length) throws SharedMemoryClosedException
    {
        // This check runs only when assertions are enabled. Case 3 below does not check length
        // itself.
        assert length <= b.length : "Internal buffer too small for requested length=" + length + ", " + this;
        synchronized (monitor)
        {
            if (this.closed)
            {
                throw new SharedMemoryClosedException();
            }
            // Ring buffer cases 1 - 4:

            if (this.freeIndex < this.allocIndex)
            {
                // Case 1
                if (this.b.length - this.allocIndex >= length)
                {
                    // Here freeIndex < allocIndex. Live data lies between them, and the free space
                    // is the tail from allocIndex plus the head before freeIndex.
                    return wrap(length);
                }
                // Case 2
                else if (this.freeIndex >= length)
                {
                    // The tail is too short, so it is skipped and the allocation wraps to 0. For
                    // example, size 100, freeIndex 30, allocIndex 80 and length 25: the tail of 20
                    // is too short, so the buffer takes [0,25) and allocIndex becomes 25.
                    this.allocIndex = 0;
                    return wrap(length);
                }
            }
            else if (this.allocIndex < this.freeIndex)
            {
                // -1 means empty. Both indexes are reset to 0 so the whole array is available
                // again.
                if (this.allocIndex == -1)
                {
                    // Case 3
                    this.allocIndex = 0;
                    this.freeIndex = 0;
                    return wrap(length);
                }
                // Case 4
                else if (this.freeIndex - this.allocIndex >= length)
                {
                    // After a wrap, the only free space is between allocIndex and freeIndex. When
                    // the two are equal and non-negative the ring is full, and this method returns
                    // null.
                    return wrap(length);
                }
            }

            // There are two cases remaining:
            // Case 5 - there is not enough continuous memory: return null.
            // Case 6 - there is no memory: return null.
            return null;
        }
    }

    /**
     * <p>
     * Blocking attempt to allocate a segment of the memory pool with the specific length. If there is no memory it will block until
     * it is free or closed.
     * </p>
     *
     * @param length
     *        Length, in bytes, of the requested chunk of memory for use.
     * @return {@link SharedMemoryBuffer} with the requested amount of memory. The returned SharedMemoryBuffer must be freed when it is
     *         no longer needed. {@see SharedMemoryBuffer#free}
     * @throws SharedMemoryClosedException
     *         If the SharedMemory ring buffer is closed.
     */
    public final SharedMemoryBuffer allocate(int length) throws SharedMemoryClosedException
    {
        assert length <= b.length : "Internal buffer too small for requested length=" + length + ", " + this;
        synchronized (monitor)
        {
            // The wait handle is taken on the first wait and reused for later ones. The finally
            // block resets it however the loop ends.
            int waitMonitorHandle = NO_HANDLE;
            try
            {
                while (!closed)
                {
                    // The monitor is reentrant, so this nested synchronized call is allowed. It
                    // also throws if the pool closed while this thread was waiting.
                    SharedMemoryBuffer allocated = tryAllocate(length);
                    if (allocated != null)
                    {
                        return allocated;
                    }
                    try
                    {
                        if (waitMonitorHandle == NO_HANDLE)
                        {
                            waitMonitorHandle = waitMonitor.start(length);
                        }
                        else
                        {
                            waitMonitor.waitAgain(waitMonitorHandle);
                        }
                        monitor.wait();
                        if (log.isTraceEnabled())
                        {
                            log.trace("SHARED MEM After waiting to allocate. {}", this);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // This clears the interrupt flag and keeps waiting, so interrupts never
                        // abort an allocation. Only close() ends the wait without memory.
                        Thread.interrupted();
                    }
                }
            }
            finally
            {
                if (waitMonitorHandle != NO_HANDLE)
                {
                    waitMonitor.reset(waitMonitorHandle);
                }
            }
            throw new SharedMemoryClosedException();
        }
    }

    private SharedMemoryBuffer wrap(int length)
    {
        ByteBuffer b = ByteBuffer.wrap(this.b, allocIndex, length);
        // The buffer records its end offset. Releasing it moves freeIndex there, so buffers are
        // released in the order they were allocated, whatever the order they are freed in.
        allocIndex += length;
        SharedMemoryBuffer buffer = new SharedMemoryBuffer(this, b, allocIndex);
        live.add(buffer);
        return buffer;
    }

    final void free(SharedMemoryBuffer buffer)
    {
        synchronized (monitor)
        {
            buffer.freed = true;
            while (!live.isEmpty() && live.peek().freed)
            {
                free(live.poll().freeIndex);
            }
        }
    }

    final void free(int freeIndex)
    {
        synchronized (monitor)
        {
            this.freeIndex = freeIndex;
            if (allocIndex == this.freeIndex)
            {
                // When freeing catches up with allocation, everything is free. Marking the ring
                // empty lets the next allocation restart at 0.
                allocIndex = -1;
            }
            // Every waiter is woken: one whose length doesn't fit goes back to waiting.
            monitor.notifyAll();
        }
    }

    /**
     * Returns a <code>String</code> containing information about the current state of this <code>SharedMemory</code>
     *
     * @return <code>String</code> containing information about this <code>SharedMemory</code>
     */
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append("SharedMemory[");
        b.append("b.length = ").append(this.b.length);
        b.append(", allocIndex = ").append(allocIndex);
        b.append(", freeIndex = ").append(freeIndex);
        b.append(", closed = ").append(closed);
        b.append(", waitInfo = ").append(this.waitMonitor);
        b.append("]");
        return b.toString();
    }

    /**
     * An exception thrown when a SharedMemory buffer is closed
     */
    public static final class SharedMemoryClosedException extends IOException
    {

        private static final long serialVersionUID = -8381291340300874691L;

    }
}
