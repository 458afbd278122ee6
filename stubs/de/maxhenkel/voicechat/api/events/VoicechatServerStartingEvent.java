// Stand-in for the Simple Voice Chat API: the host reads the socket a plugin set.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatSocket;

public class VoicechatServerStartingEvent {
    private VoicechatSocket socket;

    public void setSocketImplementation(VoicechatSocket socket) { this.socket = socket; }
    public VoicechatSocket getSocketImplementation() { return socket; }
}
