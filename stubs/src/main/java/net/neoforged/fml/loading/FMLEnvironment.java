// Stand-in for FML's FMLEnvironment: the dist the host runs as (set by the host before loading the mod).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
