/*
 * Plugs into Simple Voice Chat's plugin API. Every voice server is given the hybrid socket. On a
 * client, the tunneled socket replaces UDP only if the bridge is already ready when client voice
 * chat initializes. Otherwise the default UDP socket stays in place.
 */
package e4mc.voicebridge;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientVoicechatInitializationEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartingEvent;

import e4mc.voicebridge.network.ClientBridgeNetworking;
import e4mc.voicebridge.voice.BridgeVoicechatClientSocket;
import e4mc.voicebridge.voice.HybridVoicechatServerSocket;

@ForgeVoicechatPlugin
public final class E4mcVoiceBridgePlugin implements VoicechatPlugin {
    @Override public String getPluginId() { return E4mcVoiceBridge.MOD_ID; }

    @Override public void registerEvents(EventRegistration registration) {
        registration.registerEvent(VoicechatServerStartingEvent.class, E4mcVoiceBridgePlugin::onServerStarting);
        // The client event is registered only in a client process, so a dedicated server never
        // touches ClientBridgeNetworking.
        if (E4mcVoiceBridge.isClient()) registration.registerEvent(ClientVoicechatInitializationEvent.class, E4mcVoiceBridgePlugin::onClientInitialization);
    }

    private static void onServerStarting(VoicechatServerStartingEvent event) {
        event.setSocketImplementation(new HybridVoicechatServerSocket());
        E4mcVoiceBridge.LOGGER.info("Registered hybrid Simple Voice Chat server socket");
    }

    private static void onClientInitialization(ClientVoicechatInitializationEvent event) {
        // The check runs only at initialization. If the server announcement arrives afterwards,
        // this session keeps UDP until voice chat initializes again.
        if (ClientBridgeNetworking.isCapable()) {
            event.setSocketImplementation(new BridgeVoicechatClientSocket());
            E4mcVoiceBridge.LOGGER.info("Registered tunneled Simple Voice Chat client socket");
        } else E4mcVoiceBridge.LOGGER.info("Bridge peer unavailable; Simple Voice Chat will use UDP");
    }
}
