/*
 * Counts the chunks a player has bought against a cap read from ModConfig on every check, with 10
 * passed to ModConfig.safeGet as the default. The count is stored by CODEC under
 * "purchased_chunks" and is kept at zero or above by the constructor, the setter and
 * reducePurchasedChunks.
 */
package com.zenvaza.economy.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.zenvaza.economy.config.ModConfig;

public class PlayerChunkPurchaseData {
    public static final int DEFAULT_MAX_PURCHASABLE_CHUNKS = 10;
    public static final Codec<PlayerChunkPurchaseData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("purchased_chunks").forGetter(d -> d.purchasedChunks)
    ).apply(instance, PlayerChunkPurchaseData::new));

    public static int getMaxPurchasableChunks() {
        return ModConfig.safeGet(ModConfig.MAX_PURCHASABLE_CHUNKS, DEFAULT_MAX_PURCHASABLE_CHUNKS);
    }

    private int purchasedChunks;

    public PlayerChunkPurchaseData() {
        this(0);
    }

    /**
     * The codec decodes through this constructor, so a negative stored count loads as 0.
     */
    public PlayerChunkPurchaseData(int purchasedChunks) {
        this.purchasedChunks = Math.max(0, purchasedChunks);
    }

    public int getPurchasedChunks() {
        return purchasedChunks;
    }

    public void setPurchasedChunks(int purchasedChunks) {
        this.purchasedChunks = Math.max(0, purchasedChunks);
    }

    /**
     * If the cap is lowered below the count, this returns 0 rather than a negative number: with
     * cap 5 and 8 purchased, the result is 0.
     */
    public int getRemainingPurchasableChunks() {
        return Math.max(0, getMaxPurchasableChunks() - purchasedChunks);
    }

    public boolean canPurchase(int chunks) {
        if (chunks <= 0) {
            return false;
        }

        // The cap check uses the current config value. Zero or negative requests were already
        // refused above. Written as a subtraction so a huge request cannot overflow the sum.
        return chunks <= getMaxPurchasableChunks() - purchasedChunks;
    }

    /**
     * When canPurchase refuses, the count is left unchanged.
     */
    public boolean addPurchasedChunks(int chunks) {
        if (!canPurchase(chunks)) {
            return false;
        }

        purchasedChunks += chunks;
        return true;
    }

    public void reset() {
        purchasedChunks = 0;
    }

    /**
     * Returns how many chunks were actually removed, capped at the current count: with 3
     * purchased, a request for 5 leaves 0 and returns 3. A request of zero or less removes
     * nothing.
     */
    public int reducePurchasedChunks(int chunks) {
        if (chunks <= 0) {
            return 0;
        }

        int reduced = Math.min(chunks, purchasedChunks);
        purchasedChunks -= reduced;
        return reduced;
    }
}
