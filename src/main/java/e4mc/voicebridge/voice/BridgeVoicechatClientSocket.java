/*
 * Client-side voice chat socket that carries voice packets over the bridge instead of over UDP.
 * Outgoing data goes straight to ClientBridgeNetworking. Incoming packets arrive through
 * acceptBridgePacket, are checked and queued, and read takes them from that queue. A closed flag
 * gates both directions and lets open and close each take effect once per open/close cycle.
 */
package e4mc.voicebridge.voice;

import de.maxhenkel.voicechat.api.ClientVoicechatSocket;
import de.maxhenkel.voicechat.api.RawUdpPacket;

import e4mc.voicebridge.network.ClientBridgeNetworking;
import e4mc.voicebridge.transport.BoundedPacketQueue;
import e4mc.voicebridge.transport.BridgeProtocol;
import e4mc.voicebridge.transport.BridgeSocketAddress;
import e4mc.voicebridge.transport.RawVoicePacket;

import java.net.SocketAddress;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BridgeVoicechatClientSocket implements ClientVoicechatSocket {
    // Fixed placeholder address reported as the sender of every bridged packet.
    private static final SocketAddress SERVER_ADDRESS = new BridgeSocketAddress(new UUID(0, 0), 0);

    private final BoundedPacketQueue<RawUdpPacket> inbound = new BoundedPacketQueue<>(BridgeProtocol.CLIENT_QUEUE_CAPACITY);
    /**
     * The flag starts true, so open must run before any packet is sent or accepted.
     */
    private final AtomicBoolean closed = new AtomicBoolean(true);

    @Override
    public void open() {
        if (!ClientBridgeNetworking.isCapable()) {
            throw new IllegalStateException("bridge peer is unavailable");
        }
        // Capability is checked before the flag is flipped, so a failed check leaves the socket
        // closed and still openable.
        if (!closed.compareAndSet(true, false)) {
            throw new IllegalStateException("socket is already open");
        }
        inbound.open();
        ClientBridgeNetworking.attachSocket(this);
    }

    @Override
    public RawUdpPacket read() throws Exception {
        return inbound.take();
    }

    @Override
    public void send(byte[] data, SocketAddress address) {
        if (!closed.get()) {
            // The address argument is ignored, and every packet goes to the bridge peer.
            ClientBridgeNetworking.sendVoicePacket(data);
        }
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            inbound.close();
        }
        // Detaching also runs when the socket is already closed.
        ClientBridgeNetworking.detachSocket(this);
    }

    @Override
    public boolean isClosed() {
        return closed.get();
    }

    /**
     * Returns false when the socket is closed, when the data is null, empty or over the size
     * limit, or when the queue refuses it.
     */
    public boolean acceptBridgePacket(byte[] data, long timestamp) {
        return !closed.get()
                && BridgeProtocol.isValidVoicePacket(data)
                && inbound.offer(new RawVoicePacket(data, SERVER_ADDRESS, timestamp));
    }

    public long droppedPackets() {
        return inbound.dropped();
    }
}
