// Stand-in for FML's ModContainer: the loaded mod, keeping the configs it registers so the host can load them.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId) { this.modId = modId; }

    public String getModId() { return modId; }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.add(new ModConfig(type, spec, this));
    }

    /** Host hook: loads (or creates) each config of this type from {@code dir/<modid>-<type>.toml}. */
    public void loadConfigs(ModConfig.Type type, Path dir) {
        for (ModConfig c : configs) if (c.getType() == type) c.getSpec().load(dir.resolve(c.getFileName()));
    }

    /** Host hook: unloads each config of this type (values throw IllegalStateException again). */
    public void unloadConfigs(ModConfig.Type type) {
        for (ModConfig c : configs) if (c.getType() == type) c.getSpec().unload();
    }
}
