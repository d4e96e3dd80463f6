package com.lorbetec.wde;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

/**
 * Thread safe collector for completed work, this has its own collector to reduce locking
 * on the WDE and its IWdeWorkQueues while the state changes are gathered asynchronously.
 */
class WdeCompletedWorkCollector<WdeSession, WdeWork> {

	private final ConcurrentLinkedQueue<WdeUnitOfWork<WdeSession, WdeWork>>
			queue = new ConcurrentLinkedQueue<>();

	public void add(final WdeUnitOfWork<WdeSession, WdeWork> item) {
		this.queue.add(item);
	}

	/**
	 * Be aware queue may receive items during invocation; the operation will likely
	 * drain more than the queue passed. It will definitely drain at least the original
	 * queue size. When it is a queue that is fairly actively processing work, which is
	 * the general case, the operation should be further optimized.
	 * 
	 * @param consumer
	 *            An item consumer to receive the items.
	 * @return the count of items from the queue sent to the consumer.
	 */
	public int drainTo(final Consumer<WdeUnitOfWork<WdeSession, WdeWork>> consumer) {
		int count = 0;
		WdeUnitOfWork<WdeSession, WdeWork> unitOfWork;
		// poll removes an item before the consumer sees it. If the consumer throws, that item is
		// lost and the count is not returned.
		while ((unitOfWork = this.queue.poll()) != null) {
			consumer.accept(unitOfWork);
			count++;
		}
		return count;
	}

    public boolean hasItems() {
        // A point-in-time answer; another thread may add an item right after.
        return !queue.isEmpty();
    }

    public void clear() {
	    // Discards pending items without passing them to any consumer.
	    queue.clear();
    }
}
