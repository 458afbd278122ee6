// Stand-in for the game's player entity: what PlayerEvent.getEntity() returns.
package net.minecraft.world.entity.player;

public abstract class Player {}
