/*
 * Server-side bridge state. A registry maps each player UUID to a bridge address and that player's
 * packet listener, and SOCKET holds the hybrid voice socket once it attaches. Incoming client
 * voice packets register their sender on first use and are passed to the socket with the player's
 * bridge address. Outgoing packets from the socket are resolved back to a listener through the
 * same registry and sent on the server-to-client channel. Logout removes the mapping, and the
 * counters feed the status command.
 */
package e4mc.voicebridge.network;

import e4mc.voicebridge.E4mcVoiceBridge;
import e4mc.voicebridge.compat.ServerMc;
import e4mc.voicebridge.transport.BridgeConnectionRegistry;
import e4mc.voicebridge.transport.BridgeProtocol;
import e4mc.voicebridge.transport.BridgeSocketAddress;
import e4mc.voicebridge.voice.HybridVoicechatServerSocket;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerBridgeNetworking {
    private static final BridgeConnectionRegistry<ServerGamePacketListenerImpl> CONNECTIONS =
            new BridgeConnectionRegistry<>();
    private static final AtomicReference<HybridVoicechatServerSocket> SOCKET = new AtomicReference<>();
    private static final AtomicLong PACKETS_FROM_CLIENTS = new AtomicLong();
    private static final AtomicLong PACKETS_TO_CLIENTS = new AtomicLong();
    private static final AtomicLong DROPPED = new AtomicLong();

    private ServerBridgeNetworking() {}
    public static void announceTo(ServerPlayer player) {
        // Sent to every joining player without condition, and each client compares the version
        // itself.
        ServerMc.sendInt(ServerMc.connection(player), BridgeChannels.ANNOUNCE, BridgeProtocol.VERSION);
    }
    public static void onPlayerLeft(ServerPlayer player) {
        UUID playerId = ServerMc.uuid(player);
        // Only players that have sent a bridge packet are in the registry, so players using plain
        // UDP log out without a bridge message.
        if (CONNECTIONS.address(playerId).isPresent()) {
            CONNECTIONS.disconnect(playerId);
            E4mcVoiceBridge.LOGGER.info("Bridge peer disconnected");
        }
    }

    static void onVoicePacket(ServerPlayer player, FriendlyByteBuf buf) {
        byte[] data = BridgeChannels.readVoice(buf);
        HybridVoicechatServerSocket socket = SOCKET.get();
        // Packets that arrive before a socket attaches, or that fail readVoice's size checks, are
        // counted as dropped and do not register the player.
        if (data == null || socket == null) {
            DROPPED.incrementAndGet();
            return;
        }
        UUID playerId = ServerMc.uuid(player);
        // Registration happens on voice traffic, not at login, so a player gets a bridge address
        // only once its client starts tunneling.
        BridgeSocketAddress bridgeAddress = CONNECTIONS.address(playerId).orElse(null);
        if (bridgeAddress == null) {
            // The first bridge packet from a player registers its connection as a bridge peer.
            bridgeAddress = CONNECTIONS.connect(playerId, ServerMc.connection(player));
            E4mcVoiceBridge.LOGGER.info("Bridge peer connected");
        }
        // The current time in milliseconds is passed with the packet, and the socket's answer
        // decides which counter rises.
        if (socket.acceptBridgePacket(data, bridgeAddress, System.currentTimeMillis())) PACKETS_FROM_CLIENTS.incrementAndGet();
        else DROPPED.incrementAndGet();
    }

    public static boolean sendVoicePacket(BridgeSocketAddress address, byte[] data) {
        if (!BridgeProtocol.isValidVoicePacket(data)) {
            DROPPED.incrementAndGet();
            return false;
        }
        // An address that no longer resolves, for example after its player logged out and was
        // disconnected from the registry, drops the packet instead of sending it.
        ServerGamePacketListenerImpl connection = CONNECTIONS.resolve(address).orElse(null);
        if (connection == null) {
            DROPPED.incrementAndGet();
            return false;
        }
        ServerMc.send(connection, BridgeChannels.VOICE_S2C, data);
        PACKETS_TO_CLIENTS.incrementAndGet();
        return true;
    }

    public static void attachSocket(HybridVoicechatServerSocket socket) { SOCKET.set(socket); }
    public static void detachSocket(HybridVoicechatServerSocket socket) { SOCKET.compareAndSet(socket, null); }
    public static String status() {
        HybridVoicechatServerSocket socket = SOCKET.get();
        // Shows closed when no socket is attached or the attached one is closed. Otherwise it
        // shows the socket's local port, as in socket=open on UDP followed by that port number.
        String socketState = socket == null || socket.isClosed() ? "closed" : "open on UDP " + socket.getLocalPort();
        long socketDropped = socket == null ? 0 : socket.droppedPackets();
        return "socket=" + socketState + ", bridgePeers=" + CONNECTIONS.size()
                + ", rx=" + PACKETS_FROM_CLIENTS.get() + ", tx=" + PACKETS_TO_CLIENTS.get()
                + ", dropped=" + (DROPPED.get() + socketDropped);
    }
}
