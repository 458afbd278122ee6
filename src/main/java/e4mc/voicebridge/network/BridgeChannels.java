/*
 * Defines three versioned payload channels and routes each incoming payload by direction.
 * Client-to-server packets go to the server handler together with their sender. Server-to-client
 * packets go to the client handler. The announce channel carries one int version, and both voice
 * channels carry one raw voice packet as the whole payload, bounded by readVoice. Handler
 * exceptions are logged, not rethrown.
 */
package e4mc.voicebridge.network;

import e4mc.voicebridge.E4mcVoiceBridge;
import e4mc.voicebridge.compat.ClientMc;
import e4mc.voicebridge.transport.BridgeProtocol;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.event.EventNetworkChannel;

public final class BridgeChannels {
    public static final ResourceLocation ANNOUNCE = new ResourceLocation(E4mcVoiceBridge.MOD_ID, "announce_v1");
    public static final ResourceLocation VOICE_C2S = new ResourceLocation(E4mcVoiceBridge.MOD_ID, "voice_c2s_v1");
    public static final ResourceLocation VOICE_S2C = new ResourceLocation(E4mcVoiceBridge.MOD_ID, "voice_s2c_v1");

    private BridgeChannels() {}

    public static void register() {
        // Each channel supplies only the handler for its intended direction and passes null for
        // the other. A packet arriving the wrong way is marked handled but not processed.
        channel(ANNOUNCE).addListener(event -> receive(event, BridgeChannels::onAnnounce, null));
        channel(VOICE_C2S).addListener(event -> receive(event, null, ServerBridgeNetworking::onVoicePacket));
        channel(VOICE_S2C).addListener(event -> receive(event, BridgeChannels::onVoiceFromServer, null));
    }

    private static EventNetworkChannel channel(ResourceLocation id) {
        // Every version predicate accepts either vanilla or an absent channel, so a peer without
        // the mod is not rejected over these channels.
        return NetworkRegistry.newEventChannel(id, () -> NetworkRegistry.ACCEPTVANILLA, NetworkRegistry.acceptMissingOr(NetworkRegistry.ACCEPTVANILLA), NetworkRegistry.acceptMissingOr(NetworkRegistry.ACCEPTVANILLA));
    }

    private static void receive(NetworkEvent event, Consumer<FriendlyByteBuf> clientHandler, ServerHandler serverHandler) {
        FriendlyByteBuf buf = event.getPayload();
        if (buf == null) return;
        NetworkEvent.Context context = event.getSource().get();
        try {
            if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
                ServerPlayer sender = context.getSender();
                // A server-bound packet with no sender is still marked handled, just not
                // processed.
                if (serverHandler != null && sender != null) serverHandler.handle(sender, buf);
                context.setPacketHandled(true);
            } else if (ClientMc.isOnMainThread()) {
                // Packets seen on the client main thread are left unhandled.
            } else {
                if (clientHandler != null) clientHandler.accept(buf);
                context.setPacketHandled(true);
            }
        } catch (Exception exception) {
            E4mcVoiceBridge.LOGGER.warn("Failed to process a bridge packet", exception);
        }
    }

    /**
     * Payloads shorter than four bytes are ignored, so a truncated announcement never enables the
     * bridge.
     */
    private static void onAnnounce(FriendlyByteBuf buf) { if (buf.readableBytes() >= Integer.BYTES) ClientBridgeNetworking.onServerAnnounce(buf.readInt()); }
    private static void onVoiceFromServer(FriendlyByteBuf buf) { ClientBridgeNetworking.onVoicePacket(readVoice(buf)); }

    static byte[] readVoice(FriendlyByteBuf buf) {
        int length = buf.readableBytes();
        // Empty payloads and payloads over MAX_RAW_PACKET_SIZE return null, and both callers count
        // null as a drop. Otherwise every readable byte is copied out, so a 200-byte payload
        // becomes a 200-byte array.
        if (length <= 0 || length > BridgeProtocol.MAX_RAW_PACKET_SIZE) return null;
        byte[] data = new byte[length];
        buf.readBytes(data);
        return data;
    }

    private interface ServerHandler { void handle(ServerPlayer player, FriendlyByteBuf buf); }
}
