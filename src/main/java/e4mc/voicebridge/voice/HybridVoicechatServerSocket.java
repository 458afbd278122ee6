/*
 * Server-side voice chat socket that merges two transports into one packet stream: a UDP socket
 * read by a daemon thread, and bridge packets pushed in through acceptBridgePacket. Both feed one
 * bounded queue, which read takes from, and each packet keeps its sender's address. send routes by
 * address type: a BridgeSocketAddress goes through ServerBridgeNetworking, and any other address
 * goes out over UDP. The closed flag starts true. open sets up the UDP socket, the queue, the
 * bridge attachment and the reader thread, in that order, and close undoes them.
 */
package e4mc.voicebridge.voice;

import de.maxhenkel.voicechat.api.RawUdpPacket;
import de.maxhenkel.voicechat.api.VoicechatSocket;

import e4mc.voicebridge.E4mcVoiceBridge;
import e4mc.voicebridge.network.ServerBridgeNetworking;
import e4mc.voicebridge.transport.BoundedPacketQueue;
import e4mc.voicebridge.transport.BridgeProtocol;
import e4mc.voicebridge.transport.BridgeSocketAddress;
import e4mc.voicebridge.transport.RawVoicePacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class HybridVoicechatServerSocket implements VoicechatSocket {
    private final BoundedPacketQueue<RawUdpPacket> inbound = new BoundedPacketQueue<>(BridgeProtocol.SERVER_QUEUE_CAPACITY);
    private final AtomicBoolean closed = new AtomicBoolean(true);
    /**
     * Counts datagrams refused by the reader loop and sends refused by send.
     */
    private final AtomicLong rejectedPackets = new AtomicLong();
    /**
     * It is volatile because the reader thread, send and close all read it from their own threads.
     */
    private volatile DatagramSocket udpSocket;

    @Override
    public void open(int port, String bindAddress) throws Exception {
        // The flag is flipped first, so a second concurrent open fails at once.
        if (!closed.compareAndSet(true, false)) {
            throw new IllegalStateException("socket is already open");
        }
        try {
            // A null or blank bind address becomes a null InetAddress, so the socket binds to the
            // wildcard address.
            InetAddress address = bindAddress == null || bindAddress.isBlank() ? null : InetAddress.getByName(bindAddress);
            udpSocket = new DatagramSocket(port, address);
            inbound.open();
            ServerBridgeNetworking.attachSocket(this);
            startUdpReader();
        } catch (Exception exception) {
            closed.set(true);
            ServerBridgeNetworking.detachSocket(this);
            DatagramSocket socket = udpSocket;
            if (socket != null) {
                socket.close();
            }
            inbound.close();
            throw exception;
        }
    }

    private void startUdpReader() {
        Thread reader = new Thread(this::readUdpLoop, "E4MCVoiceBridge-UDP");
        // As a daemon thread, the reader does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    private void readUdpLoop() {
        // One byte beyond the maximum so oversized datagrams can be detected.
        byte[] buffer = new byte[BridgeProtocol.MAX_RAW_PACKET_SIZE + 1];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!closed.get()) {
            try {
                // receive shrinks the packet length to the size of the datagram it got, so the
                // length is reset each round. Otherwise later datagrams would be cut to an
                // earlier, shorter length.
                packet.setLength(buffer.length);
                udpSocket.receive(packet);
                // The buffer holds 4096 bytes, so a result that fills it means the datagram was at
                // least that long. For example, a 5000-byte datagram is truncated to 4096 bytes
                // and counted as rejected.
                if (packet.getLength() >= buffer.length) {
                    rejectedPackets.incrementAndGet();
                    continue;
                }

                // The bytes are copied out because the next receive overwrites the shared buffer.
                byte[] data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
                // A zero-length datagram fails the validity check, and a packet the queue refuses
                // is also counted as rejected.
                if (!BridgeProtocol.isValidVoicePacket(data)
                        || !inbound.offer(new RawVoicePacket(data, packet.getSocketAddress(), System.currentTimeMillis()))) {
                    rejectedPackets.incrementAndGet();
                }
            } catch (SocketException exception) {
                if (!closed.get()) {
                    E4mcVoiceBridge.LOGGER.warn("Voice UDP fallback socket failed", exception);
                }
                return;
            } catch (IOException exception) {
                if (!closed.get()) {
                    E4mcVoiceBridge.LOGGER.warn("Failed to receive a voice UDP packet", exception);
                }
            }
        }
    }

    @Override
    public RawUdpPacket read() throws Exception {
        return inbound.take();
    }

    @Override
    public void send(byte[] data, SocketAddress address) throws Exception {
        // A closed socket or an invalid packet is counted rather than thrown.
        if (closed.get() || !BridgeProtocol.isValidVoicePacket(data)) {
            rejectedPackets.incrementAndGet();
            return;
        }
        if (address instanceof BridgeSocketAddress bridgeAddress) {
            ServerBridgeNetworking.sendVoicePacket(bridgeAddress, data);
            return;
        }

        DatagramSocket socket = udpSocket;
        // If there is no open UDP socket, the packet is dropped without being counted.
        if (socket != null && !socket.isClosed()) {
            socket.send(new DatagramPacket(data, data.length, address));
        }
    }

    /**
     * Takes packets arriving over the bridge. Returns false when the socket is closed, the data is
     * invalid or the queue refuses it.
     */
    public boolean acceptBridgePacket(byte[] data, BridgeSocketAddress address, long timestamp) {
        return !closed.get()
                && BridgeProtocol.isValidVoicePacket(data)
                && inbound.offer(new RawVoicePacket(data, address, timestamp));
    }

    @Override
    public int getLocalPort() {
        DatagramSocket socket = udpSocket;
        // Returns -1 before the first open.
        return socket == null ? -1 : socket.getLocalPort();
    }

    @Override
    public void close() {
        // Only the first close tears down. The bridge is detached first, then the UDP socket is
        // closed, which makes the reader exit, then the queue is closed.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        ServerBridgeNetworking.detachSocket(this);
        DatagramSocket socket = udpSocket;
        if (socket != null) {
            socket.close();
        }
        inbound.close();
    }

    @Override
    public boolean isClosed() {
        return closed.get();
    }

    public long droppedPackets() {
        // The total adds rejections counted here to the drops the queue reports.
        return rejectedPackets.get() + inbound.dropped();
    }
}
