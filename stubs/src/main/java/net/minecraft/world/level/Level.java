// Stand-in for Minecraft's Level: a list of entities plus a map of placed blocks, with game time and rules.
package net.minecraft.world.level;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public class Level {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
    public final boolean isClientSide;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();
    private long gameTime;

    public Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() { return isClientSide; }
    /**
     * Returns null even for a server-side level, while in vanilla a ServerLevel returns its
     * server.
     */
    public MinecraftServer getServer() { return null; }
    public GameRules getGameRules() { return gameRules; }
    public long getGameTime() { return gameTime; }
    public void tickTime() { gameTime++; }

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || getEntity(entity.getUUID()) != null) return false;
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    /** Called by Entity.discard/remove. */
    public void removeEntity(Entity entity) { entities.remove(entity); }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : entities) {
            if (entity.getUUID().equals(uuid)) return entity;
        }
        return null;
    }

    public List<Entity> getAllEntities() { return List.copyOf(entities); }

    /**
     * Only records the state, with none of the neighbour updates, block entities or client sync
     * that vanilla performs.
     */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        if (state.isAir()) return blocks.remove(pos) != null;
        return !state.equals(blocks.put(pos, state));
    }

    public Map<BlockPos, BlockState> getPlacedBlocks() { return Collections.unmodifiableMap(blocks); }
}
