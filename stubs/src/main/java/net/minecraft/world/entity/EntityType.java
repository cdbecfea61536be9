// Stand-in for Minecraft's EntityType: an entity kind identified by its registry id (e.g. easy_npc:humanoid).
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public final class EntityType<T extends Entity> {
    private static final Map<String, EntityType<?>> VANILLA = new LinkedHashMap<>();
    /**
     * Only player and item exist as vanilla types in this stub, while Minecraft defines every
     * vanilla entity type.
     */
    public static final EntityType<Player> PLAYER = vanilla("player");
    public static final EntityType<ItemEntity> ITEM = vanilla("item");

    private EntityType() {
    }

    private static <T extends Entity> EntityType<T> vanilla(String id) {
        EntityType<T> type = new EntityType<>();
        VANILLA.put(id, type);
        return type;
    }

    /** Creates a new entity type and registers it in BuiltInRegistries.ENTITY_TYPE under id. */
    public static <T extends Entity> EntityType<T> register(ResourceLocation id) {
        return BuiltInRegistries.ENTITY_TYPE.register(id, new EntityType<T>());
    }

    /** Called once by BuiltInRegistries' static initializer. */
    public static void bootstrap() {
        VANILLA.forEach((id, type) -> BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("minecraft", id), type));
    }

    public ResourceLocation getId() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        if (id == null) throw new IllegalStateException("Entity type is not registered");
        return id;
    }

    /**
     * This stub builds a new holder on each call, while Minecraft returns the one holder that each
     * type keeps.
     */
    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        return new Holder.Reference<>(ResourceKey.create(Registries.ENTITY_TYPE, getId()), this);
    }

    public String getDescriptionId() { return "entity." + getId().getNamespace() + "." + getId().getPath(); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "unregistered_entity_type" : id.toString();
    }
}
