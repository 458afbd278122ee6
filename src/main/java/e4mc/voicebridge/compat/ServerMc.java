/*
 * Server-side wrappers that read a player's UUID and packet listener and send custom payload
 * packets built from a byte array or a single int. They also build the Brigadier literal and
 * feedback message used by the status command. The client wrapper reuses wrap to build its
 * outgoing payloads, so both directions frame bytes the same way.
 */
package e4mc.voicebridge.compat;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerMc {
    private ServerMc() {}
    public static UUID uuid(ServerPlayer player) { return player.m_20148_(); }
    public static ServerGamePacketListenerImpl connection(ServerPlayer player) { return player.f_8906_; }

    public static void send(ServerGamePacketListenerImpl connection, ResourceLocation channel, byte[] data) {
        connection.m_9829_(new ClientboundCustomPayloadPacket(channel, wrap(data)));
    }

    public static void sendInt(ServerGamePacketListenerImpl connection, ResourceLocation channel, int value) {
        // The buffer is sized for exactly one four-byte int, which is what the client's announce
        // handler checks for and reads back with readInt.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(Integer.BYTES));
        buf.writeInt(value);
        connection.m_9829_(new ClientboundCustomPayloadPacket(channel, buf));
    }

    public static FriendlyByteBuf wrap(byte[] data) {
        // writeBytes copies the array into a new unpooled buffer sized to its length, so the
        // packet does not share the caller's array.
        ByteBuf buf = Unpooled.buffer(data.length);
        buf.writeBytes(data);
        return new FriendlyByteBuf(buf);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return Commands.m_82127_(name); }
    /**
     * The message is passed as a supplier of a literal text component.
     */
    public static void reply(CommandSourceStack source, String message) { source.m_288197_(() -> Component.m_237113_(message), false); }
}
