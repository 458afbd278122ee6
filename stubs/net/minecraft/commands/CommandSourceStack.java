// Stand-in for the game's command source: replies go to the output the host gives.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final Consumer<Component> output;

    public CommandSourceStack(Consumer<Component> output) { this.output = output; }
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) { output.accept(message.get()); }
}
