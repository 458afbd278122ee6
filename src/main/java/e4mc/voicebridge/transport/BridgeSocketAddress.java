/*
 * Identifies one bridge connection by player and connection epoch, so that bridged peers can pass
 * through APIs that expect a socket address. Equality and hashing use both fields, so two
 * connections of the same player never compare equal.
 */
package e4mc.voicebridge.transport;

import java.net.SocketAddress;
import java.util.Objects;
import java.util.UUID;

public final class BridgeSocketAddress extends SocketAddress {
    private static final long serialVersionUID = 1L;

    private final UUID playerId;
    private final long connectionEpoch;

    public BridgeSocketAddress(UUID playerId, long connectionEpoch) {
        // A null player is rejected here, so equals and hashCode can use playerId without null
        // checks.
        this.playerId = Objects.requireNonNull(playerId, "playerId");
        this.connectionEpoch = connectionEpoch;
    }

    public UUID playerId() {
        return playerId;
    }

    public long connectionEpoch() {
        return connectionEpoch;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BridgeSocketAddress other)) {
            return false;
        }
        return connectionEpoch == other.connectionEpoch && playerId.equals(other.playerId);
    }

    @Override
    public int hashCode() {
        return 31 * playerId.hashCode() + Long.hashCode(connectionEpoch);
    }

    @Override
    public String toString() {
        // For example, epoch 3 prints as "bridge:" followed by the UUID, then "#3".
        return "bridge:" + playerId + "#" + connectionEpoch;
    }
}
