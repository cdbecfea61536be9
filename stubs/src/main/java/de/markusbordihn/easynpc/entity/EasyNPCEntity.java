// Stand-in for Easy NPC's NPC entity: a living entity of an easy_npc: type, imported from a preset, with owner data and objective data.
package de.markusbordihn.easynpc.entity;

import de.markusbordihn.easynpc.data.objective.ObjectiveDataEntry;
import de.markusbordihn.easynpc.data.objective.ObjectiveType;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class EasyNPCEntity extends LivingEntity {
    private final ResourceLocation preset;
    private final OwnerData ownerData = new OwnerData();
    private final ObjectiveData objectiveData = new ObjectiveData();

    public EasyNPCEntity(EntityType<?> type, Level level, ResourceLocation preset) {
        super(type, level);
        this.preset = preset;
    }

    public OwnerData getEasyNPCOwnerData() { return ownerData; }
    public ObjectiveData getEasyNPCObjectiveData() { return objectiveData; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putString("Preset", preset.toString());
        if (ownerData.owner != null) tag.putUUID("Owner", ownerData.owner);
        ListTag objectives = new ListTag();
        objectiveData.entries.values().forEach(e -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("Type", e.getType().name());
            if (e.getTargetOwnerUUID() != null) entry.putUUID("TargetOwner", e.getTargetOwnerUUID());
            objectives.add(entry);
        });
        tag.put("Objectives", objectives);
    }

    public static class OwnerData {
        private UUID owner;

        public UUID getOwnerUUID() { return owner; }
        public void setOwnerUUID(UUID uuid) { this.owner = uuid; }
    }

    public static class ObjectiveData {
        private final Map<ObjectiveType, ObjectiveDataEntry> entries = new EnumMap<>(ObjectiveType.class);

        public Optional<ObjectiveDataEntry> getObjectiveEntry(ObjectiveType type) { return Optional.ofNullable(entries.get(type)); }

        public boolean addOrUpdateCustomObjective(ObjectiveDataEntry entry) {
            entries.put(entry.getType(), entry);
            return true;
        }

        /** False when the NPC had no such objective. */
        public boolean removeCustomObjective(ObjectiveType type) { return entries.remove(type) != null; }
    }
}
