/*
 * Adapts packet bytes, the sender's address and a timestamp to the voice chat RawUdpPacket
 * interface. getData returns the held array itself.
 */
package e4mc.voicebridge.transport;

import de.maxhenkel.voicechat.api.RawUdpPacket;

import java.net.SocketAddress;

public record RawVoicePacket(byte[] packetBytes, SocketAddress socketAddress, long timestamp) implements RawUdpPacket {
    @Override
    public byte[] getData() {
        return packetBytes;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public SocketAddress getSocketAddress() {
        return socketAddress;
    }
}
