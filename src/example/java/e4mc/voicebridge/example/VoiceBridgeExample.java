/*
 * Plays the host around the mod in one process and walks its jobs in order. loadMod builds the
 * client and the mod once, gathers the command tree, and keeps the voice plugin's handlers in
 * VOICECHAT_EVENTS for postVoicechat to run. It must therefore come before command,
 * startVoiceServer and initializeVoiceClient. join and leave wire and unwire one local connection
 * for a player, and resolveAddress calls the mixin handler by reflection; the tests reuse these
 * helpers. main chains them through ten numbered steps, polling queues that reader threads fill.
 */
package e4mc.voicebridge.example;

import com.mojang.brigadier.CommandDispatcher;

import de.maxhenkel.voicechat.api.ClientVoicechatSocket;
import de.maxhenkel.voicechat.api.RawUdpPacket;
import de.maxhenkel.voicechat.api.VoicechatSocket;
import de.maxhenkel.voicechat.api.events.ClientVoicechatInitializationEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartingEvent;

import e4mc.voicebridge.E4mcVoiceBridge;
import e4mc.voicebridge.E4mcVoiceBridgePlugin;
import e4mc.voicebridge.mixin.ClientManagerMixin;
import e4mc.voicebridge.network.ClientBridgeNetworking;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.network.NetworkRegistry;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Runs every job of the mod in one process, as a client with an integrated server. This class does
 * the host's part (Forge, the game, Simple Voice Chat and Mixin) through the stand-ins in stubs/; it
 * is not part of the mod's jar. The tests use the same host steps.
 */
public final class VoiceBridgeExample {
    /**
     * Sockets opened here bind to this address and the addresses built here point at it, so all
     * traffic stays on the machine.
     */
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Keyed by the exact class a handler was registered for. postVoicechat looks up
     * event.getClass(), so a handler for a supertype is never reached.
     */
    private static final Map<Class<?>, List<Consumer<Object>>> VOICECHAT_EVENTS = new ConcurrentHashMap<>();
    /**
     * Null until loadMod runs; loadMod also uses it as its run-once flag.
     */
    private static CommandDispatcher<CommandSourceStack> commands;

    private VoiceBridgeExample() {}

    /** Forge's part, once a process: the mod is constructed on the client and registers its commands. */
    public static synchronized void loadMod() {
        // Later calls, such as each test's setup, return here, so the client, the mod and its
        // handlers exist once per process. synchronized stops two callers from both passing this
        // check.
        if (commands != null) return;
        FMLLoader.dist = Dist.CLIENT;
        new Minecraft();
        new E4mcVoiceBridge();
        commands = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        new E4mcVoiceBridgePlugin().registerEvents(new EventRegistration() {
            @Override public <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
                // The wrapper casts the untyped event back to the registered class; handlers for
                // one class run in the order they were registered.
                VOICECHAT_EVENTS.computeIfAbsent(eventClass, type -> new CopyOnWriteArrayList<>()).add(event -> onEvent.accept(eventClass.cast(event)));
            }
        });
    }

    private static <T> T postVoicechat(T event) {
        // With no handler for its class the event comes back untouched, so its socket getter gives
        // null.
        VOICECHAT_EVENTS.getOrDefault(event.getClass(), List.of()).forEach(handler -> handler.accept(event));
        return event;
    }

    /** Simple Voice Chat's server part: the socket the plugin set, opened on a free loopback port. */
    public static VoicechatSocket startVoiceServer() throws Exception {
        VoicechatSocket socket = postVoicechat(new VoicechatServerStartingEvent()).getSocketImplementation();
        // Port 0 lets the system choose a free port, and getLocalPort reports it afterwards.
        socket.open(0, LOOPBACK.getHostAddress());
        return socket;
    }

    /** Simple Voice Chat's client part: the socket the plugin set, or null when the client stays on UDP. */
    public static ClientVoicechatSocket initializeVoiceClient() {
        // Null before a player has joined, as the tests check; after join it is the tunnel socket.
        return postVoicechat(new ClientVoicechatInitializationEvent()).getSocketImplementation();
    }

    /** The game's part: a player joins over one local connection, and what the server sent on login arrives. */
    public static ServerPlayer join(UUID id) throws Exception {
        ServerPlayer player = new ServerPlayer(id);
        new ServerGamePacketListenerImpl(player);
        Minecraft client = Minecraft.m_91087_();
        // Tied to the same player, so what the client sends to the server arrives as that player's
        // packets.
        client.connection = new ClientPacketListener(player);
        client.f_91072_ = new Object();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        // Delivers what the login handlers sent, so the client is ready by the time join returns;
        // step 3 reads that state.
        NetworkRegistry.flush();
        return player;
    }

    /** The player logs out, and the client leaves the server and unloads its level. */
    public static void leave(ServerPlayer player) {
        // Logout is posted while the client connection is still set. Then the client fields are
        // cleared and the level unloads, after which the client is not ready and its tunnel socket
        // is closed, as step 10 shows.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        Minecraft client = Minecraft.m_91087_();
        client.f_91072_ = null;
        client.connection = null;
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload());
    }

    /** A typed command line, run through the dispatcher; returns the reply. */
    public static String command(String line) {
        StringBuilder reply = new StringBuilder();
        // Every reply is appended, so a command that says nothing gives an empty string. A line
        // naming no command throws from execute instead.
        commands.execute(line, new CommandSourceStack(message -> reply.append(message.text())));
        return reply.toString();
    }

    /** Mixin's part: the handler, called as at the head of ClientManager.resolveAddress; null when the call goes on. */
    public static String resolveAddress(SocketAddress address) throws Exception {
        Method handler = ClientManagerMixin.class.getDeclaredMethod("resolveTunneledAddress", SocketAddress.class, CallbackInfoReturnable.class);
        handler.setAccessible(true);
        // Cancellable, so the handler can set a return value, which in Mixin also cancels the
        // call. Left uncancelled, resolveAddress returns null, meaning the original method runs.
        CallbackInfoReturnable<String> callback = new CallbackInfoReturnable<>("resolveAddress", true);
        handler.invoke(null, address, callback);
        return callback.isCancelled() ? callback.getReturnValue() : null;
    }

    /** Simple Voice Chat reads each socket on a thread of its own; it ends when the socket closes. */
    private static BlockingQueue<RawUdpPacket> reader(String name, Callable<RawUdpPacket> read) {
        BlockingQueue<RawUdpPacket> packets = new LinkedBlockingQueue<>();
        // Every read lands in an unbounded queue, so steps poll with a timeout instead of blocking
        // on the socket. The first read that throws, as on a closed socket, ends the loop and
        // prints why.
        Thread thread = new Thread(() -> {
            try {
                while (true) packets.add(read.call());
            } catch (Exception closed) {
                System.out.println("   " + name + " reader ended: " + closed.getMessage());
            }
        }, name);
        // Daemon, so a reader still blocked in read does not keep the JVM running after main
        // returns.
        thread.setDaemon(true);
        thread.start();
        return packets;
    }

    private static String text(RawUdpPacket packet) {
        return packet == null ? "nothing" : "\"" + new String(packet.getData(), StandardCharsets.UTF_8) + "\" from " + packet.getSocketAddress();
    }

    private static void step(int number, String result) { System.out.println("step " + number + ": " + result); }

    public static void main(String[] args) throws Exception {
        loadMod();
        step(1, "mod loaded as " + FMLLoader.getDist() + ", commands registered");

        VoicechatSocket server = startVoiceServer();
        BlockingQueue<RawUdpPacket> serverPackets = reader("server", server::read);
        step(2, server.getClass().getSimpleName() + " open on UDP " + server.getLocalPort());

        ServerPlayer player = join(UUID.randomUUID());
        step(3, "player " + player.m_20148_() + " joined; client ready=" + ClientBridgeNetworking.isReady());

        ClientVoicechatSocket client = initializeVoiceClient();
        client.open();
        BlockingQueue<RawUdpPacket> clientPackets = reader("client", client::read);
        step(4, "client socket " + client.getClass().getSimpleName() + " open");

        SocketAddress serverAddress = new InetSocketAddress(LOOPBACK, server.getLocalPort());
        SocketAddress bridgeAddress = null;
        for (String word : List.of("hello", "voice")) {
            client.send(word.getBytes(StandardCharsets.UTF_8), serverAddress);
            RawUdpPacket atServer = serverPackets.poll(5, TimeUnit.SECONDS);
            step(5, "client sent \"" + word + "\", server read " + text(atServer));
            // The server knows the tunnel peer by this bridge address, and replies sent to it go
            // back through the tunnel. The second round overwrites it, and later steps reuse that
            // value.
            bridgeAddress = atServer.getSocketAddress();
            server.send(("re " + word).getBytes(StandardCharsets.UTF_8), bridgeAddress);
            step(5, "server sent \"re " + word + "\", client read " + text(clientPackets.poll(5, TimeUnit.SECONDS)));
        }

        try (DatagramSocket udp = new DatagramSocket(0, LOOPBACK)) {
            udp.setSoTimeout(5000);
            // A plain UDP player on the same port, served by the same server socket alongside the
            // tunnel.
            udp.send(new DatagramPacket("udp".getBytes(StandardCharsets.UTF_8), 3, serverAddress));
            RawUdpPacket atServer = serverPackets.poll(5, TimeUnit.SECONDS);
            step(6, "UDP player sent \"udp\", server read " + text(atServer));
            server.send("re udp".getBytes(StandardCharsets.UTF_8), atServer.getSocketAddress());
            DatagramPacket reply = new DatagramPacket(new byte[64], 64);
            udp.receive(reply);
            step(6, "server sent \"re udp\", UDP player got \"" + new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8) + "\"");
        }

        // The tests still carry 4095 bytes, so 0 and 4096 fall just outside the limits. The flush
        // delivers what is pending before step 7 reads the counters.
        client.send(new byte[0], serverAddress);
        server.send(new byte[4096], bridgeAddress);
        NetworkRegistry.flush();
        step(7, "an empty packet from the client and a 4096-byte one from the server were dropped: "
                + "client[" + ClientBridgeNetworking.status() + "]");

        step(8, command("e4mcvoice status"));

        // The bridge address resolves to a loopback host string while the client is ready; the
        // plain UDP address gives null.
        step(9, "resolveAddress(" + bridgeAddress + ") -> " + resolveAddress(bridgeAddress)
                + "; resolveAddress(" + serverAddress + ") -> " + (resolveAddress(serverAddress) == null ? "original method runs" : "replaced"));

        leave(player);
        // The peer went away with the player, so this send only raises the server's dropped count.
        server.send("late".getBytes(StandardCharsets.UTF_8), bridgeAddress);
        step(10, "player left; a send to " + bridgeAddress + " was dropped; client ready=" + ClientBridgeNetworking.isReady()
                + ", client socket closed=" + client.isClosed());
        step(10, command("e4mcvoice status"));
        server.close();
    }
}
