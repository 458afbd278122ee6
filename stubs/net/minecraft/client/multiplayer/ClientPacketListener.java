// Stand-in for the game's client connection: one local connection to the server side of a player.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;

public class ClientPacketListener {
    private final ServerPlayer player;

    public ClientPacketListener(ServerPlayer player) { this.player = player; }
    public void m_104955_(ServerboundCustomPayloadPacket packet) { NetworkRegistry.deliver(packet.identifier(), packet.data(), NetworkDirection.PLAY_TO_SERVER, player); }
}
