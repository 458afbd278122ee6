/*
 * Client-side bridge state, shared across threads through atomics. READY is set by a compatible
 * server announcement, SOCKET holds the tunneled voice socket once it attaches, and the counters
 * track traffic. Incoming voice payloads are handed to the attached socket. Outgoing ones go on
 * the client-to-server channel only while ready. A level unload reported after leaving the server
 * clears READY and closes the socket, so the next server must announce again.
 */
package e4mc.voicebridge.network;

import e4mc.voicebridge.E4mcVoiceBridge;
import e4mc.voicebridge.compat.ClientMc;
import e4mc.voicebridge.transport.BridgeProtocol;
import e4mc.voicebridge.voice.BridgeVoicechatClientSocket;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ClientBridgeNetworking {
    private static final AtomicBoolean READY = new AtomicBoolean();
    private static final AtomicReference<BridgeVoicechatClientSocket> SOCKET = new AtomicReference<>();
    private static final AtomicLong PACKETS_FROM_SERVER = new AtomicLong();
    private static final AtomicLong PACKETS_TO_SERVER = new AtomicLong();
    private static final AtomicLong DROPPED = new AtomicLong();

    private ClientBridgeNetworking() {}
    public static void initialize() { MinecraftForge.EVENT_BUS.register(new Events()); }
    /**
     * A level unload resets the bridge only when hasLeftServer returns true, so unloads while
     * still connected keep it.
     */
    public static final class Events { @SubscribeEvent public void onLevelUnload(LevelEvent.Unload event) { if (ClientMc.hasLeftServer()) resetConnection(); } }

    public static boolean isReady() { return READY.get(); }
    public static boolean isCapable() { return READY.get(); }

    static void onServerAnnounce(int version) {
        if (!BridgeProtocol.isCompatible(version)) {
            E4mcVoiceBridge.LOGGER.warn("Server uses an incompatible voice bridge protocol ({})", version);
            return;
        }
        // compareAndSet logs only on the first false-to-true transition, so repeated announcements
        // while ready change nothing.
        if (READY.compareAndSet(false, true)) E4mcVoiceBridge.LOGGER.info("Using tunneled voice transport (protocol {})", version);
    }

    static void onVoicePacket(byte[] data) {
        BridgeVoicechatClientSocket socket = SOCKET.get();
        // A packet is dropped if readVoice rejected it, no socket is attached, the bridge is not
        // ready, or the socket refuses it. The || chain stops early, so acceptBridgePacket runs
        // only when all earlier checks pass.
        if (data == null || socket == null || !READY.get()
                || !socket.acceptBridgePacket(data, System.currentTimeMillis())) {
            DROPPED.incrementAndGet();
            return;
        }
        PACKETS_FROM_SERVER.incrementAndGet();
    }

    public static boolean sendVoicePacket(byte[] data) {
        // sendToServer is reached only when the bridge is ready and the packet is valid. A false
        // from it means there was no connection to send on.
        if (!READY.get() || !BridgeProtocol.isValidVoicePacket(data)
                || !ClientMc.sendToServer(BridgeChannels.VOICE_C2S, data)) {
            DROPPED.incrementAndGet();
            return false;
        }
        PACKETS_TO_SERVER.incrementAndGet();
        return true;
    }

    public static void attachSocket(BridgeVoicechatClientSocket socket) { SOCKET.set(socket); }
    /**
     * compareAndSet clears the slot only while it still holds this socket, so a late detach from
     * an old socket cannot unhook a newer one.
     */
    public static void detachSocket(BridgeVoicechatClientSocket socket) { SOCKET.compareAndSet(socket, null); }
    private static void resetConnection() {
        READY.set(false);
        // getAndSet removes the socket before closing it, so later incoming packets find no socket
        // and are counted as dropped.
        BridgeVoicechatClientSocket socket = SOCKET.getAndSet(null);
        if (socket != null) socket.close();
    }

    public static String status() {
        BridgeVoicechatClientSocket socket = SOCKET.get();
        // The dropped total adds the socket's own drops to this class's, so 3 here plus 2 in the
        // socket shows dropped=5.
        long socketDropped = socket == null ? 0 : socket.droppedPackets();
        return "ready=" + READY.get() + ", rx=" + PACKETS_FROM_SERVER.get() + ", tx=" + PACKETS_TO_SERVER.get()
                + ", dropped=" + (DROPPED.get() + socketDropped);
    }
}
