// Stand-in for Forge's network registry. It also carries the local game connection's custom
// payloads to the listeners of their channel, in order, on one network thread as the game does.
package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.event.EventNetworkChannel;

public class NetworkRegistry {
    public static final String ACCEPTVANILLA = "ALLOWVANILLA";
    private static final Map<ResourceLocation, EventNetworkChannel> CHANNELS = new ConcurrentHashMap<>();
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Netty Local Client IO");
        thread.setDaemon(true);
        return thread;
    });

    /** A null version stands for a peer without the channel. */
    public static Predicate<String> acceptMissingOr(String version) { return other -> other == null || version.equals(other); }

    public static EventNetworkChannel newEventChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        EventNetworkChannel channel = new EventNetworkChannel();
        CHANNELS.put(name, channel);
        return channel;
    }

    /** A payload on a channel nobody registered is dropped, as a peer without the channel would. */
    public static void deliver(ResourceLocation name, FriendlyByteBuf payload, NetworkDirection direction, ServerPlayer sender) {
        NETWORK.execute(() -> {
            EventNetworkChannel channel = CHANNELS.get(name);
            if (channel != null) channel.post(new NetworkEvent(payload, new NetworkEvent.Context(direction, sender)));
        });
    }

    /** Waits until every payload handed on before this call has been delivered. */
    public static void flush() throws Exception { NETWORK.submit(() -> {}).get(10, TimeUnit.SECONDS); }
}
