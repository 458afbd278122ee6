/*
 * Thin client-side wrappers that let networking code check the current thread and connection
 * state, and send raw bytes on a custom channel, without naming client classes itself.
 */
package e4mc.voicebridge.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;

public final class ClientMc {
    private ClientMc() {}
    public static boolean isOnMainThread() { return Minecraft.m_91087_().m_18695_(); }
    public static boolean hasLeftServer() { return Minecraft.m_91087_().f_91072_ == null; }
    public static boolean sendToServer(ResourceLocation channel, byte[] data) {
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        // When m_91403_() gives null, nothing is sent and false is returned, which callers count
        // as a dropped packet.
        if (connection == null) return false;
        connection.m_104955_(new ServerboundCustomPayloadPacket(channel, ServerMc.wrap(data)));
        return true;
    }
}
