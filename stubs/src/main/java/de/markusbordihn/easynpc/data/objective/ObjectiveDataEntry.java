// Stand-in for Easy NPC's ObjectiveDataEntry: one objective of an NPC and its target.
package de.markusbordihn.easynpc.data.objective;

import java.util.UUID;

public class ObjectiveDataEntry {
    private final ObjectiveType type;
    private UUID targetOwnerUUID;

    public ObjectiveDataEntry(ObjectiveType type) { this.type = type; }

    public ObjectiveType getType() { return type; }
    public UUID getTargetOwnerUUID() { return targetOwnerUUID; }
    public void setTargetOwnerUUID(UUID uuid) { this.targetOwnerUUID = uuid; }
}
