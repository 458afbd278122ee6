/*
 * Checks each job of the mod through the host helpers, one test per job. Setup runs loadMod, a
 * no-op after the first time, and opens a fresh server socket. Cleanup logs out any player still
 * joined and closes that socket, so each test starts with the client not ready. counters and
 * change snapshot the six status counters and subtract them, so a test sees only the traffic it
 * caused. The timeout turns a read that never returns into a failure.
 */
package e4mc.voicebridge;

import static e4mc.voicebridge.example.VoiceBridgeExample.command;
import static e4mc.voicebridge.example.VoiceBridgeExample.initializeVoiceClient;
import static e4mc.voicebridge.example.VoiceBridgeExample.join;
import static e4mc.voicebridge.example.VoiceBridgeExample.resolveAddress;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.maxhenkel.voicechat.api.ClientVoicechatSocket;
import de.maxhenkel.voicechat.api.RawUdpPacket;
import de.maxhenkel.voicechat.api.VoicechatSocket;

import e4mc.voicebridge.compat.ClientMc;
import e4mc.voicebridge.compat.ServerMc;
import e4mc.voicebridge.example.VoiceBridgeExample;
import e4mc.voicebridge.network.BridgeChannels;
import e4mc.voicebridge.network.ClientBridgeNetworking;
import e4mc.voicebridge.transport.BridgeSocketAddress;
import e4mc.voicebridge.voice.BridgeVoicechatClientSocket;
import e4mc.voicebridge.voice.HybridVoicechatServerSocket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.network.NetworkRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The mod's jobs, each from its own start as the host joins it (see VoiceBridgeExample). */
@Timeout(10)
class VoiceBridgeJobsTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * JUnit makes a new instance for each test by default, so every test joins under a fresh id.
     */
    private final UUID playerId = UUID.randomUUID();
    private VoicechatSocket server;
    private ServerPlayer player;

    @BeforeEach
    void startServer() throws Exception {
        VoiceBridgeExample.loadMod();
        server = VoiceBridgeExample.startVoiceServer();
    }

    @AfterEach
    void stop() {
        // Tests that log the player out themselves set player back to null, so leave is not posted
        // twice.
        if (player != null) VoiceBridgeExample.leave(player);
        server.close();
    }

    /**
     * join has to come first, because before the login announce initializeVoiceClient gives null.
     */
    private ClientVoicechatSocket joinWithTunnel() throws Exception {
        player = join(playerId);
        ClientVoicechatSocket client = initializeVoiceClient();
        client.open();
        return client;
    }

    /** Server rx, tx, dropped, then client rx, tx, dropped, as `e4mcvoice status` reports them. */
    private static long[] counters() {
        // Matches only rx, tx and dropped values, in the order the status text lists them. If
        // fewer than six are found, the rest stay 0.
        Matcher matcher = Pattern.compile("(?:rx|tx|dropped)=(\\d+)").matcher(command("e4mcvoice status"));
        long[] counters = new long[6];
        for (int i = 0; i < counters.length && matcher.find(); i++) counters[i] = Long.parseLong(matcher.group(1));
        return counters;
    }

    private static long[] change(long[] before) {
        long[] after = counters();
        // For example, a snapshot of {0,0,1,0,0,0} before and {0,0,2,0,0,0} after gives
        // {0,0,1,0,0,0}, which is one more server drop.
        for (int i = 0; i < after.length; i++) after[i] -= before[i];
        return after;
    }

    @Test
    void loginAnnounceMakesTheClientReady() throws Exception {
        // Holds because cleanup logged out any earlier player, which leaves the client not ready
        // again.
        assertFalse(ClientBridgeNetworking.isReady());
        player = join(playerId);
        assertTrue(ClientBridgeNetworking.isReady());
    }

    @Test
    void serverSocketServesUdpPlayers() throws Exception {
        assertInstanceOf(HybridVoicechatServerSocket.class, server);
        try (DatagramSocket udp = new DatagramSocket(0, LOOPBACK)) {
            udp.send(new DatagramPacket(new byte[] {1, 2}, 2, LOOPBACK, server.getLocalPort()));
            RawUdpPacket packet = server.read();
            assertArrayEquals(new byte[] {1, 2}, packet.getData());
            // A UDP peer keeps its own socket address, so the reply goes straight back to it.
            assertEquals(udp.getLocalSocketAddress(), packet.getSocketAddress());
            server.send(new byte[] {3}, packet.getSocketAddress());
            DatagramPacket reply = new DatagramPacket(new byte[8], 8);
            udp.receive(reply);
            assertEquals(1, reply.getLength());
            assertEquals(3, reply.getData()[0]);
        }
    }

    @Test
    void clientUsesTheTunnelOnlyAfterTheAnnounce() throws Exception {
        // Null tells Simple Voice Chat to stay on UDP.
        assertNull(initializeVoiceClient());
        player = join(playerId);
        assertInstanceOf(BridgeVoicechatClientSocket.class, initializeVoiceClient());
    }

    @Test
    void tunnelCarriesVoiceBothWays() throws Exception {
        ClientVoicechatSocket client = joinWithTunnel();
        client.send(new byte[] {4, 5}, null);
        RawUdpPacket atServer = server.read();
        assertArrayEquals(new byte[] {4, 5}, atServer.getData());
        // Tunneled packets reach the server under a BridgeSocketAddress that carries the sender's
        // player id.
        assertEquals(playerId, ((BridgeSocketAddress) atServer.getSocketAddress()).playerId());
        server.send(new byte[] {6}, atServer.getSocketAddress());
        assertArrayEquals(new byte[] {6}, client.read().getData());
    }

    @Test
    void leavingDropsThePeerAndClosesTheTunnel() throws Exception {
        ClientVoicechatSocket client = joinWithTunnel();
        client.send(new byte[] {7}, null);
        SocketAddress oldAddress = server.read().getSocketAddress();
        VoiceBridgeExample.leave(player);
        player = null;
        long[] before = counters();
        server.send(new byte[] {8}, oldAddress);
        // Only the server's dropped count moves: the old address no longer reaches a peer, and
        // nothing is sent or received.
        assertArrayEquals(new long[] {0, 0, 1, 0, 0, 0}, change(before));
        assertTrue(command("e4mcvoice status").contains("bridgePeers=0"));
        assertFalse(ClientBridgeNetworking.isReady());
        assertTrue(client.isClosed());
    }

    @Test
    void statusReportsSocketPeersAndCountersOfBothSides() throws Exception {
        ClientVoicechatSocket client = joinWithTunnel();
        long[] before = counters();
        client.send(new byte[] {9}, null);
        server.send(new byte[] {10}, server.read().getSocketAddress());
        client.read();
        NetworkRegistry.flush();
        assertTrue(command("e4mcvoice status").startsWith("E4MC Voice Bridge: server[socket=open on UDP " + server.getLocalPort() + ", bridgePeers=1,"));
        // One packet each way: the server reads one and sends one, and the client sends one and
        // reads one, giving {1,1,0,1,1,0}. The earlier flush leaves nothing pending when status is
        // read.
        assertArrayEquals(new long[] {1, 1, 0, 1, 1, 0}, change(before));
    }

    @Test
    void mixinReturnsLoopbackOnlyForTunneledAddressesWhileReady() throws Exception {
        SocketAddress tunneled = new BridgeSocketAddress(playerId, 1);
        assertNull(resolveAddress(tunneled));
        player = join(playerId);
        assertEquals("127.0.0.1", resolveAddress(tunneled));
        assertNull(resolveAddress(new InetSocketAddress(LOOPBACK, 24454)));
    }

    @Test
    void incompatibleOrShortAnnounceLeavesTheClientNotReady() throws Exception {
        player = new ServerPlayer(playerId);
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(player);
        // The announce is sent by hand. An int of 2, then 3 bytes (fewer than the 4 an int needs),
        // both leave the client not ready; only the int 1 sent next makes it ready.
        ServerMc.sendInt(connection, BridgeChannels.ANNOUNCE, 2);
        ServerMc.send(connection, BridgeChannels.ANNOUNCE, new byte[3]);
        NetworkRegistry.flush();
        assertFalse(ClientBridgeNetworking.isReady());
        ServerMc.sendInt(connection, BridgeChannels.ANNOUNCE, 1);
        NetworkRegistry.flush();
        assertTrue(ClientBridgeNetworking.isReady());
    }

    @Test
    void voicePayloadsOutsideTheLimitsAreDroppedAndCounted() throws Exception {
        ClientVoicechatSocket client = joinWithTunnel();
        // A 4095-byte payload is still carried. Reading it learns the bridge address before the
        // snapshot, so it is not counted.
        client.send(new byte[4095], null);
        SocketAddress bridgeAddress = server.read().getSocketAddress();
        long[] before = counters();
        // Five payloads outside the limits follow: empty and 4096-byte ones through the tunnel in
        // both directions, then a 4096-byte UDP datagram.
        client.send(new byte[0], null);
        ClientMc.sendToServer(BridgeChannels.VOICE_C2S, new byte[4096]);
        ServerMc.send(player.f_8906_, BridgeChannels.VOICE_S2C, new byte[4096]);
        server.send(new byte[0], bridgeAddress);
        try (DatagramSocket udp = new DatagramSocket(0, LOOPBACK)) {
            udp.send(new DatagramPacket(new byte[4096], 4096, LOOPBACK, server.getLocalPort()));
            udp.send(new DatagramPacket(new byte[] {11}, 1, LOOPBACK, server.getLocalPort()));
            // Reading the 1-byte datagram shows that the oversized one sent before it was never
            // delivered.
            assertArrayEquals(new byte[] {11}, server.read().getData());
        }
        NetworkRegistry.flush();
        // The five drops split three on the server and two on the client, with no rx or tx
        // counted.
        assertArrayEquals(new long[] {0, 0, 3, 0, 0, 2}, change(before));
    }

    @Test
    void socketsOpenOnlyOnceAndTheTunnelOnlyAfterTheAnnounce() throws Exception {
        BridgeVoicechatClientSocket client = new BridgeVoicechatClientSocket();
        // A tunnel socket built before the announce refuses to open and stays closed. Once the
        // player has joined it opens, but only once.
        assertThrows(IllegalStateException.class, client::open);
        assertTrue(client.isClosed());
        player = join(playerId);
        client.open();
        assertThrows(IllegalStateException.class, client::open);
        // The server socket, already opened in setup, rejects a second open and stays open.
        assertThrows(IllegalStateException.class, () -> server.open(0, LOOPBACK.getHostAddress()));
        assertFalse(server.isClosed());
    }
}
