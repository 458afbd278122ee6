// Stand-in for the Simple Voice Chat API: the client's voice socket.
package de.maxhenkel.voicechat.api;

import java.net.SocketAddress;

public interface ClientVoicechatSocket {
    void open() throws Exception;
    RawUdpPacket read() throws Exception;
    void send(byte[] data, SocketAddress address) throws Exception;
    void close();
    boolean isClosed();
}
