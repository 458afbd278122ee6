/*
 * Checks the transport pieces on their own, without the host: the bounded queue's open, full and
 * close rules, and per-player addresses in the connection registry.
 */
package e4mc.voicebridge.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.SocketException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(10)
class TransportRulesTest {
    @Test
    void queueKeepsOrderAndCountsOnlyFullRefusals() throws Exception {
        BoundedPacketQueue<String> queue = new BoundedPacketQueue<>(2);
        // Refused because the queue is still closed, so this does not count as dropped.
        assertFalse(queue.offer("before open"));
        queue.open();
        assertTrue(queue.offer("a"));
        assertTrue(queue.offer("b"));
        assertFalse(queue.offer("c"));
        assertEquals("a", queue.take());
        assertEquals("b", queue.take());
        queue.close();
        queue.open();
        // Only the refusal of c while the queue was full counts, and the count outlives close and
        // reopen.
        assertEquals(1, queue.dropped());
    }

    @Test
    void closeWakesABlockedTake() throws Exception {
        BoundedPacketQueue<String> queue = new BoundedPacketQueue<>(2);
        queue.open();
        Thread reader = Thread.currentThread();
        CompletableFuture<Void> closer = CompletableFuture.runAsync(() -> {
            while (reader.getState() != Thread.State.WAITING) Thread.onSpinWait();
            queue.close();
        });
        assertThrows(SocketException.class, queue::take);
        closer.join();
    }

    @Test
    void reconnectGivesANewAddressAndTheOldOneStopsResolving() {
        BridgeConnectionRegistry<String> registry = new BridgeConnectionRegistry<>();
        UUID player = UUID.randomUUID();
        BridgeSocketAddress first = registry.connect(player, "first");
        // Reconnecting the same player gives a new address, and the first one stops resolving.
        BridgeSocketAddress second = registry.connect(player, "second");
        assertNotEquals(first, second);
        assertEquals(Optional.empty(), registry.resolve(first));
        assertEquals(Optional.of("second"), registry.resolve(second));
        // disconnect removes the player's current connection, leaving the registry empty.
        registry.disconnect(player);
        assertEquals(Optional.empty(), registry.resolve(second));
        assertEquals(0, registry.size());
    }
}
