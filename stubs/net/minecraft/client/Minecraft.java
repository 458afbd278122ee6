// Stand-in for the game's client (not served by any registry): only what the mod calls, plus the
// fields the host sets when joining and leaving a server.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientPacketListener;

public class Minecraft {
    private static Minecraft instance;
    private final Thread mainThread = Thread.currentThread();
    /** The game mode; null once the player has left a server. */
    public volatile Object f_91072_;
    public volatile ClientPacketListener connection;

    /** Like the game, the client is constructed once, on its main thread. */
    public Minecraft() { instance = this; }
    public static Minecraft m_91087_() { return instance; }
    public boolean m_18695_() { return Thread.currentThread() == mainThread; }
    public ClientPacketListener m_91403_() { return connection; }
}
