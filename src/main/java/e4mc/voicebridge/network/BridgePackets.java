/*
 * Defines the four custom payloads the bridge sends between client and server. Hello and Ack each
 * carry a protocol version as a VarInt, while VoiceC2S and VoiceS2C wrap raw packet bytes for the
 * two directions. Each record pairs a namespaced Type id with a StreamCodec built from its private
 * write method and its buffer-reading constructor, so encoding and decoding mirror each other. The
 * voice payloads reject null arrays and refuse to decode more than
 * BridgeProtocol.MAX_RAW_PACKET_SIZE bytes.
 */
package e4mc.voicebridge.network;

import e4mc.voicebridge.E4mcVoiceBridge;
import e4mc.voicebridge.transport.BridgeProtocol;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class BridgePackets {
    private BridgePackets() {
    }

    public record Hello(int protocolVersion) implements CustomPacketPayload {
        /**
         * Both sides must register this id with this codec for the payload to be recognized.
         */
        public static final Type<Hello> TYPE = new Type<>(E4mcVoiceBridge.id("hello_v1"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Hello> CODEC = CustomPacketPayload.codec(Hello::write, Hello::new);

        private Hello(RegistryFriendlyByteBuf buf) {
            // Reads exactly one VarInt, mirroring write; version 1 takes one byte, while 300 takes
            // two.
            this(buf.readVarInt());
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(protocolVersion);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            // Returning the shared TYPE lets the networking layer match this payload to its CODEC.
            return TYPE;
        }
    }

    public record Ack(int protocolVersion) implements CustomPacketPayload {
        public static final Type<Ack> TYPE = new Type<>(E4mcVoiceBridge.id("ack_v1"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Ack> CODEC = CustomPacketPayload.codec(Ack::write, Ack::new);

        private Ack(RegistryFriendlyByteBuf buf) {
            this(buf.readVarInt());
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(protocolVersion);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record VoiceC2S(byte[] packetBytes) implements CustomPacketPayload {
        public static final Type<VoiceC2S> TYPE = new Type<>(E4mcVoiceBridge.id("voice_c2s_v1"));
        public static final StreamCodec<RegistryFriendlyByteBuf, VoiceC2S> CODEC = CustomPacketPayload.codec(VoiceC2S::write, VoiceC2S::new);

        public VoiceC2S {
            // Rejecting null here means write never meets a missing array; the array is kept as
            // given, not copied.
            packetBytes = Objects.requireNonNull(packetBytes);
        }

        private VoiceC2S(RegistryFriendlyByteBuf buf) {
            // readByteArray reads a length prefix and throws if it exceeds MAX_RAW_PACKET_SIZE, so
            // an oversized declared length fails before the bytes are allocated.
            this(buf.readByteArray(BridgeProtocol.MAX_RAW_PACKET_SIZE));
        }

        public static VoiceC2S copyOf(byte[] packetBytes) {
            // Clones the caller's array so later reuse of that buffer can't change the payload; a
            // null argument throws NullPointerException at clone.
            return new VoiceC2S(packetBytes.clone());
        }

        private void write(RegistryFriendlyByteBuf buf) {
            // Writes a VarInt length followed by the bytes, the layout the reading constructor
            // expects.
            buf.writeByteArray(packetBytes);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record VoiceS2C(byte[] packetBytes) implements CustomPacketPayload {
        public static final Type<VoiceS2C> TYPE = new Type<>(E4mcVoiceBridge.id("voice_s2c_v1"));
        public static final StreamCodec<RegistryFriendlyByteBuf, VoiceS2C> CODEC = CustomPacketPayload.codec(VoiceS2C::write, VoiceS2C::new);

        public VoiceS2C {
            // Same null rule as VoiceC2S.
            packetBytes = Objects.requireNonNull(packetBytes);
        }

        private VoiceS2C(RegistryFriendlyByteBuf buf) {
            // Same decode limit as VoiceC2S.
            this(buf.readByteArray(BridgeProtocol.MAX_RAW_PACKET_SIZE));
        }

        public static VoiceS2C copyOf(byte[] packetBytes) {
            return new VoiceS2C(packetBytes.clone());
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeByteArray(packetBytes);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
