// Stand-in for Forge's side marker (Forge is not served by any registry).
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
