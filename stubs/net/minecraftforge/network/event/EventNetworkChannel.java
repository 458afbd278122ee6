// Stand-in for Forge's event network channel.
package net.minecraftforge.network.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraftforge.network.NetworkEvent;

public class EventNetworkChannel {
    private final List<Consumer<NetworkEvent>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Consumer<NetworkEvent> listener) { listeners.add(listener); }
    public void post(NetworkEvent event) { listeners.forEach(listener -> listener.accept(event)); }
}
