/*
 * Client-side entry point that hands client startup to ClientBridgeNetworking.initialize and does
 * nothing else.
 */
package e4mc.voicebridge;

import e4mc.voicebridge.network.ClientBridgeNetworking;

import net.fabricmc.api.ClientModInitializer;

public final class E4mcVoiceBridgeClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ClientBridgeNetworking.initialize();
    }
}
