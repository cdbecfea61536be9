// Stand-in for Easy NPC's PresetHandler: imports a preset file from world/easy_npc/preset/ as a new NPC.
package de.markusbordihn.easynpc.handler;

import de.markusbordihn.easynpc.data.preset.PresetType;
import de.markusbordihn.easynpc.entity.EasyNPCEntity;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public final class PresetHandler {
    private PresetHandler() {
    }

    /**
     * Spawns an NPC with the given UUID at the position from a WORLD preset such as
     * easy_npc:preset/humanoid/guard.npc.nbt (file world/easy_npc/preset/humanoid/guard.npc.nbt;
     * the folder after preset/ names the entity type, easy_npc:humanoid). False when the preset
     * file is missing or the UUID is taken.
     */
    public static boolean importPreset(ServerLevel level, PresetType type, ResourceLocation preset, Vec3 position, UUID uuid, ServerPlayer player) {
        Path world = level.getServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        Path file = world.resolve(preset.getNamespace()).resolve(preset.getPath()).normalize();
        if (type != PresetType.WORLD || !file.startsWith(world.resolve("easy_npc").resolve("preset")) || !Files.isRegularFile(file)) return false;
        String[] parts = preset.getPath().split("/");
        ResourceLocation typeId = ResourceLocation.fromNamespaceAndPath("easy_npc", parts.length > 2 ? parts[1] : "humanoid");
        EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.getOptional(typeId).orElseGet(() -> EntityType.register(typeId));
        EasyNPCEntity npc = new EasyNPCEntity(entityType, level, preset);
        npc.setUUID(uuid);
        npc.setPos(position);
        npc.setCustomName(Component.literal(file.getFileName().toString().replaceFirst("\\..*$", "")));
        return level.addFreshEntity(npc);
    }
}
