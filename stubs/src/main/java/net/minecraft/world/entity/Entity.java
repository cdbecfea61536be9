// Stand-in for Minecraft's Entity: a UUID-identified thing in a level with a position, tags, a name and data attachments.
package net.minecraft.world.entity;

import java.util.*;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;

public class Entity {
    public static final int MAX_TAGS = 1024;
    private final EntityType<?> type;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private final Set<String> tags = new LinkedHashSet<>();
    private final Map<AttachmentType<?>, Object> attachments = new LinkedHashMap<>();
    private Component customName;
    private boolean removed;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }

    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < MAX_TAGS && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }

    public Component getName() { return customName != null ? customName : type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { this.customName = name; }
    public boolean hasCustomName() { return customName != null; }

    /** Entities other than players ignore system messages. */
    public void sendSystemMessage(Component message) {
    }

    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }

    /** Removes the entity from its level for good. */
    public void discard() {
        removed = true;
        if (level != null) level.removeEntity(this);
    }

    /** A player right-clicked this entity; PASS lets the held item act instead. */
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** Saved form of the entity: "UUID" (int array), "Tags" (string list), then what subclasses add. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putUUID("UUID", uuid);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        addAdditionalSaveData(tag);
        return tag;
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    // Data attachments (NeoForge): values keyed by attachment type, created from the type's default on first read.
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.createDefault(this));
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) { return getData(type.get()); }

    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T value) { return (T) attachments.put(type, Objects.requireNonNull(value)); }

    public <T> T setData(Supplier<AttachmentType<T>> type, T value) { return setData(type.get(), value); }

    /** Live view of every attachment this entity holds (for saving, loading and copying by the host). */
    public Map<AttachmentType<?>, Object> attachments() { return attachments; }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + type + " " + uuid + " at " + position() + "]"; }
}
