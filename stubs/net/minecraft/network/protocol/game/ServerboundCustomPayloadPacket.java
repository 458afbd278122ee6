// Stand-in for the game's serverbound custom payload packet.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public record ServerboundCustomPayloadPacket(ResourceLocation identifier, FriendlyByteBuf data) {}
