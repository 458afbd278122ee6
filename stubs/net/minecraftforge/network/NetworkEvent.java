// Stand-in for Forge's custom payload event on an event channel.
package net.minecraftforge.network;

import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    private final FriendlyByteBuf payload;
    private final Context context;

    public NetworkEvent(FriendlyByteBuf payload, Context context) { this.payload = payload; this.context = context; }
    public FriendlyByteBuf getPayload() { return payload; }
    public Supplier<Context> getSource() { return () -> context; }

    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;

        public Context(NetworkDirection direction, ServerPlayer sender) { this.direction = direction; this.sender = sender; }
        public NetworkDirection getDirection() { return direction; }
        public ServerPlayer getSender() { return sender; }
        /**
         * This stub's body is empty, while Forge's records the flag on the context.
         */
        public void setPacketHandled(boolean packetHandled) {}
    }
}
