// Stand-in for the game's server-side player.
package net.minecraft.server.level;

import java.util.UUID;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final UUID id;
    public ServerGamePacketListenerImpl f_8906_;

    /**
     * Unlike the game's ServerPlayer, this one is built from a bare UUID.
     */
    public ServerPlayer(UUID id) { this.id = id; }
    public UUID m_20148_() { return id; }
}
