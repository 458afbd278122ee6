/*
 * Bootstraps the mod. The constructor registers the three payload channels and hooks player login,
 * logout and command registration onto the Forge event bus. On a client it also installs the
 * client networking listener. Login sends each player the protocol announcement, and logout drops
 * any bridge registration for that player. The e4mcvoice status command reports the server
 * counters, plus the client counters when it runs inside a client.
 */
package e4mc.voicebridge;

import e4mc.voicebridge.compat.ServerMc;
import e4mc.voicebridge.network.BridgeChannels;
import e4mc.voicebridge.network.ClientBridgeNetworking;
import e4mc.voicebridge.network.ServerBridgeNetworking;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(E4mcVoiceBridge.MOD_ID)
public final class E4mcVoiceBridge {
    public static final String MOD_ID = "e4mc_voice_bridge";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public E4mcVoiceBridge() {
        BridgeChannels.register();
        MinecraftForge.EVENT_BUS.register(new Events());
        // DistExecutor with a method reference keeps ClientBridgeNetworking from loading on a
        // dedicated server, because it reaches client-only classes through ClientMc.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClientBridgeNetworking::initialize);
        LOGGER.info("Registered E4MC Voice Bridge protocol 1");
    }

    public static ResourceLocation id(String path) { return new ResourceLocation(MOD_ID, path); }

    public static boolean isClient() { return FMLLoader.getDist() == Dist.CLIENT; }

    public static final class Events {
        @SubscribeEvent public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
            // Every ServerPlayer gets the announcement, and the client decides from the version
            // whether to tunnel.
            if (event.getEntity() instanceof ServerPlayer player) ServerBridgeNetworking.announceTo(player);
        }
        @SubscribeEvent public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) ServerBridgeNetworking.onPlayerLeft(player);
        }
        @SubscribeEvent public void onRegisterCommands(RegisterCommandsEvent event) {
            event.getDispatcher().register(ServerMc.literal("e4mcvoice").then(ServerMc.literal("status").executes(ctx -> {
                String status = "E4MC Voice Bridge: server[" + ServerBridgeNetworking.status() + "]";
                // Client counters appear only in a physical-client process, such as a player
                // hosting the world. A dedicated server shows only the server part.
                if (isClient()) status += " client[" + ClientBridgeNetworking.status() + "]";
                ServerMc.reply(ctx.getSource(), status);
                // Returning 1 reports a single success to Brigadier.
                return 1;
            })));
        }
    }
}
