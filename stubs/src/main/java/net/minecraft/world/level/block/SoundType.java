// Stand-in for Minecraft's SoundType: the named sound set of a block.
package net.minecraft.world.level.block;

public record SoundType(String name) {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType AMETHYST = new SoundType("amethyst");
}
