/*
 * Holds one shop offer: a fixed type, price and name, plus mutable settings grouped by type (item,
 * command, rank, chunk and NPC). It works out a per-player purchase cap from those settings and,
 * when no purchase id is set, fills in a stable one hashed from the entry's content.
 */
package com.zenvaza.economy.shop;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public class ShopEntry {
    public enum Type { ITEM, COMMAND, RANK, CHUNK, NPC }

    public final Type   type;
    public final int    price;
    public final String name;
    public String description = "";
    public String category = "general";
    public String purchaseId = "";
    public int maxPurchasesPerPlayer = 0;
    public boolean uniquePurchase = false;

    public String    itemId = "";
    public int       itemCount = 1;
    public transient ItemStack stack = ItemStack.EMPTY;

    public String command = "";

    public String  rank         = "";
    public int     rankDurationDays     = 0;
    public boolean rankRenewableAllowed = false;

    public int chunkCount = 1;

    public String npcId = "";

    public ShopEntry(Type type, int price, String name) {
        this.type  = type;
        this.price = price;
        this.name  = name;
    }

    public boolean isPurchaseLimitedType() {
        return type == Type.ITEM || type == Type.COMMAND || type == Type.NPC;
    }

    /**
     * Rank and chunk entries get 0. ITEM, COMMAND and NPC entries get 1 when uniquePurchase is
     * set, and otherwise maxPurchasesPerPlayer with negatives clamped, so -3 becomes 0.
     */
    public int getEffectivePurchaseLimit() {
        if (!isPurchaseLimitedType()) return 0;
        if (uniquePurchase) return 1;
        return Math.max(0, maxPurchasesPerPlayer);
    }

    public void ensurePurchaseId() {
        if (purchaseId == null || purchaseId.isBlank()) {
            purchaseId = generateFallbackPurchaseId();
        }
    }

    /**
     * The same content always yields the same name-based UUID, so an unchanged entry keeps its id
     * across reloads. Editing any joined field, price included, yields a new id, while category
     * and the purchase-limit fields are not part of the key.
     */
    public String generateFallbackPurchaseId() {
        String base =
            (type == null ? "-" : type.name()) + "|" +
            nullSafe(name) + "|" +
            nullSafe(description) + "|" +
            nullSafe(itemId) + "|" +
            itemCount + "|" +
            nullSafe(command) + "|" +
            nullSafe(rank) + "|" +
            rankDurationDays + "|" +
            rankRenewableAllowed + "|" +
            chunkCount + "|" +
            nullSafe(npcId) + "|" +
            price;
        return UUID.nameUUIDFromBytes(base.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private String nullSafe(String value) {
        return value == null ? "" : value;
    }
}
