// Stand-in for the Simple Voice Chat API: the host reads the socket a plugin set, null for UDP.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.ClientVoicechatSocket;

public class ClientVoicechatInitializationEvent {
    private ClientVoicechatSocket socket;

    public void setSocketImplementation(ClientVoicechatSocket socket) { this.socket = socket; }
    public ClientVoicechatSocket getSocketImplementation() { return socket; }
}
