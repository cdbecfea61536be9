// Stand-in for Easy NPC's PresetType: where a preset is looked up (only WORLD presets exist here, under world/easy_npc/preset/).
package de.markusbordihn.easynpc.data.preset;

public enum PresetType {
    CUSTOM,
    DATA,
    DEFAULT,
    WORLD
}
