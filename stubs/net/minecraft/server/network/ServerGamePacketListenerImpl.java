// Stand-in for the game's server-side connection of one player, joined locally to the client.
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;

public class ServerGamePacketListenerImpl {
    public ServerGamePacketListenerImpl(ServerPlayer player) { player.f_8906_ = this; }
    public void m_9829_(ClientboundCustomPayloadPacket packet) { NetworkRegistry.deliver(packet.identifier(), packet.data(), NetworkDirection.PLAY_TO_CLIENT, null); }
}
