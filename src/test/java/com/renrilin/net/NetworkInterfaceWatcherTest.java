/*
 * Checks that NetworkInterfaceWatcher reports address changes to its handlers both before and
 * after its thread is stopped and restarted. The test edits the watcher's private addresses set,
 * the record of its last scan, to fake a change. It then wakes the watcher so that the next scan
 * compares against the edited set and reports the difference.
 */
package com.renrilin.net;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.net.NetworkInterfaceWatcher.INetworkInterfaceHandler;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class NetworkInterfaceWatcherTest {

    @Test
    void handlersHearOfAddedAndRemovedAddressesAcrossARestart() throws Exception {
        // The watcher is a shared singleton, so the handler is removed in finally and does not
        // outlive this test.
        NetworkInterfaceWatcher watcher = NetworkInterfaceWatcher.getInstance();
        Set<InetAddress> current = watcher.getAddresses();
        assertFalse(current.isEmpty());
        InetAddress real = current.iterator().next();
        BlockingQueue<List<Collection<InetAddress>>> changes = new LinkedBlockingQueue<>();
        // Snapshots of both collections are queued, so the assertion compares them as they were
        // when the handler was called.
        INetworkInterfaceHandler handler = (added, removed) -> changes.add(List.of(List.copyOf(added), List.copyOf(removed)));
        watcher.addHandler(handler);
        try {
            assertChangeSeen(watcher, real, changes);
            watcher.stop();
            // join waits for the watcher's thread to end, so start begins again from a stopped
            // watcher.
            watcher.join();
            changes.clear();
            // The address set stays readable while the watcher is stopped, and it still holds the
            // real address.
            assertTrue(watcher.getAddresses().contains(real));
            watcher.start();
            assertChangeSeen(watcher, real, changes);
        } finally {
            watcher.removeHandler(handler);
        }
    }

    /**
     * Makes the watcher's last scan hold an address that no interface has and lack a real one, then wakes it: its next
     * scan must report the real one added and the other removed.
     */
    @SuppressWarnings("unchecked")
    private static void assertChangeSeen(NetworkInterfaceWatcher watcher, InetAddress real,
            BlockingQueue<List<Collection<InetAddress>>> changes) throws Exception {
        InetAddress gone = InetAddress.getByAddress(new byte[] { (byte) 198, 51, 100, 7 });
        Field field = NetworkInterfaceWatcher.class.getDeclaredField("addresses");
        field.setAccessible(true);
        Set<InetAddress> scanned = (Set<InetAddress>) field.get(watcher);
        // The edit and the wakeup are repeated for up to 100 rounds of 50 ms each, about 5 s in
        // all, in case a round passes with no report.
        for (int i = 0; i < 100; i++) {
            // Both edits are made under the set's monitor, so anything that synchronises on the
            // set sees them together.
            synchronized (scanned) {
                scanned.add(gone);
                scanned.remove(real);
            }
            watcher.wakeup();
            List<Collection<InetAddress>> change = changes.poll(50, TimeUnit.MILLISECONDS);
            if (change != null) {
                // The real address must come back as the only one added, and the fake one as the
                // only one removed.
                assertEquals(List.of(List.of(real), List.of(gone)), change);
                return;
            }
        }
        fail("no change reported");
    }
}
