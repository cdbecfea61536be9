// Stand-in for NeoForge's NeoForgeRegistries: NeoForge's own registries (attachment types), listed in BuiltInRegistries.REGISTRY.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;

public final class NeoForgeRegistries {
    private static final ResourceLocation ATTACHMENT_TYPES_ID = ResourceLocation.fromNamespaceAndPath("neoforge", "attachment_types");
    /**
     * Joins the root registry at class load, unlike NeoForge's event-time registration.
     */
    public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES =
            BuiltInRegistries.REGISTRY.register(ATTACHMENT_TYPES_ID, new Registry<>(ResourceKey.createRegistryKey(ATTACHMENT_TYPES_ID)));

    private NeoForgeRegistries() {}
}
