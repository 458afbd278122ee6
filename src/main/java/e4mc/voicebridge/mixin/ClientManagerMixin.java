/*
 * Hooks Simple Voice Chat's client address resolution. When the bridge is ready and the game
 * connection's address is neither an IP socket address nor a Netty LocalAddress, the original
 * method is skipped and the loopback literal is returned.
 */
package e4mc.voicebridge.mixin;

import e4mc.voicebridge.E4mcVoiceBridge;
import e4mc.voicebridge.network.ClientBridgeNetworking;

import io.netty.channel.local.LocalAddress;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "de.maxhenkel.voicechat.voice.client.ClientManager", remap = false)
public abstract class ClientManagerMixin {
    @Inject(method = "resolveAddress", at = @At("HEAD"), cancellable = true)
    private static void resolveTunneledAddress(SocketAddress address, CallbackInfoReturnable<String> cir) {
        // InetSocketAddress and LocalAddress fall through to the original code, so ordinary remote
        // and in-memory connections resolve as before.
        if (ClientBridgeNetworking.isCapable() && !(address instanceof InetSocketAddress) && !(address instanceof LocalAddress)) {
            E4mcVoiceBridge.LOGGER.info("Using tunneled address fallback for Simple Voice Chat ({})", address.getClass().getSimpleName());
            cir.setReturnValue("127.0.0.1");
        }
    }
}
