// Stand-in for Forge's loader: the dist is set by the host that runs the mod.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLLoader {
    public static volatile Dist dist = Dist.DEDICATED_SERVER;

    public static Dist getDist() { return dist; }
}
