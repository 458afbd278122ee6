// Stand-in for the Simple Voice Chat API.
package de.maxhenkel.voicechat.api;

import java.net.SocketAddress;

public interface RawUdpPacket {
    byte[] getData();
    long getTimestamp();
    SocketAddress getSocketAddress();
}
