/*
 * Gives each player connection a fresh BridgeSocketAddress so that voice packets can be routed
 * from an address back to its connection. Two concurrent maps hold the same Entry objects:
 * byPlayer keeps the current entry for each player, and byAddress serves lookups by address. A
 * reconnect gets a new epoch, so an address from an earlier connection then resolves to empty.
 */
package e4mc.voicebridge.transport;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class BridgeConnectionRegistry<T> {
    private record Entry<T>(BridgeSocketAddress address, T connection) {}

    /**
     * This counter is shared by all players, so every address from one registry gets a distinct
     * epoch, starting at 1.
     */
    private final AtomicLong epochs = new AtomicLong();
    private final ConcurrentHashMap<UUID, Entry<T>> byPlayer = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<BridgeSocketAddress, Entry<T>> byAddress = new ConcurrentHashMap<>();

    public BridgeSocketAddress connect(UUID playerId, T connection) {
        BridgeSocketAddress address = new BridgeSocketAddress(playerId, epochs.incrementAndGet());
        Entry<T> entry = new Entry<>(address, connection);
        Entry<T> previous = byPlayer.put(playerId, entry);
        if (previous != null) {
            // The remove takes both key and value, so it drops the old address only while it still
            // maps to the entry being replaced.
            byAddress.remove(previous.address(), previous);
        }
        byAddress.put(address, entry);
        return address;
    }

    public Optional<BridgeSocketAddress> address(UUID playerId) {
        Entry<T> entry = byPlayer.get(playerId);
        return entry == null ? Optional.empty() : Optional.of(entry.address());
    }

    public Optional<T> resolve(BridgeSocketAddress address) {
        Entry<T> entry = byAddress.get(address);
        return entry == null ? Optional.empty() : Optional.of(entry.connection());
    }

    public void disconnect(UUID playerId) {
        Entry<T> entry = byPlayer.remove(playerId);
        if (entry != null) {
            // The remove takes both key and value, so the address is removed only if it still maps
            // to this exact entry.
            byAddress.remove(entry.address(), entry);
        }
    }

    public int size() {
        return byPlayer.size();
    }
}
