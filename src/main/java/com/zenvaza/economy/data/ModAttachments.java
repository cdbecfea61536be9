/*
 * Declares a deferred register of attachment types with two entries: the player's balance and
 * chunk purchase data. Each defaults to a freshly constructed instance, is saved through its
 * class's codec, and survives death. The register must be hooked to the event bus before either
 * supplier is resolved.
 */
package com.zenvaza.economy.data;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Registers per-player data attachments under the "zenvaza_economy" namespace.
 */
public class ModAttachments {
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "zenvaza_economy");

    /**
     * The builder's supplier creates the default value the first time the attachment is read on a
     * holder that lacks one.
     */
    public static final Supplier<AttachmentType<PlayerBalance>> BALANCE = ATTACHMENT_TYPES.register(
            "balance",
            () -> AttachmentType.builder(() -> new PlayerBalance())
                    .serialize(PlayerBalance.CODEC)
                    .copyOnDeath()
                    .build()
    );

    public static final Supplier<AttachmentType<PlayerChunkPurchaseData>> CHUNK_PURCHASE_DATA = ATTACHMENT_TYPES.register(
            "chunk_purchase_data",
            () -> AttachmentType.builder(() -> new PlayerChunkPurchaseData())
                    .serialize(PlayerChunkPurchaseData.CODEC)
                    .copyOnDeath()
                    .build()
    );

    /**
     * Call once with the mod's event bus during startup, before calling get on BALANCE or
     * CHUNK_PURCHASE_DATA.
     */
    public static void register(IEventBus bus){
        ATTACHMENT_TYPES.register(bus);
    }
}
