/*
 * Holds the bridge's shared limits and checks. Versions must match exactly. A voice packet is
 * valid only when it is non-null and holds 1 to 4095 bytes.
 */
package e4mc.voicebridge.transport;

public final class BridgeProtocol {
    public static final int VERSION = 1;
    public static final int MAX_RAW_PACKET_SIZE = 4095;
    public static final int CLIENT_QUEUE_CAPACITY = 64;
    public static final int SERVER_QUEUE_CAPACITY = 256;

    private BridgeProtocol() {}

    public static boolean isCompatible(int version) {
        return version == VERSION;
    }

    public static boolean isValidVoicePacket(byte[] packetData) {
        return packetData != null && packetData.length > 0 && packetData.length <= MAX_RAW_PACKET_SIZE;
    }
}
