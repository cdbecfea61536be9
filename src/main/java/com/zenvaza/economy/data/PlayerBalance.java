/*
 * Holds one player's coin count, stored by CODEC as a single int field "coins". addCoins and
 * removeCoins return false and leave the count unchanged when the amount is negative or would
 * overflow or drop below zero.
 */
package com.zenvaza.economy.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public class PlayerBalance {
    public static final Codec<PlayerBalance> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("coins").forGetter(b -> b.coins)
    ).apply(instance, PlayerBalance::new));

    private int coins;

    public PlayerBalance() { this.coins = 0; }
    /**
     * The codec decodes through this constructor, which does not clamp, so a negative stored value
     * is kept.
     */
    public PlayerBalance(int coins) { this.coins = coins; }

    public int getCoins() { return coins; }
    /**
     * Clamps rather than refuses: setCoins(-5) stores 0.
     */
    public void setCoins(int coins) { this.coins = Math.max(0, coins); }
    public boolean addCoins(int amount) {
        if (amount < 0 || amount > Integer.MAX_VALUE - coins) {
            return false;
        }

        coins += amount;
        return true;
    }
    public boolean removeCoins(int amount) {
        if (amount < 0 || coins < amount) {
            return false;
        }

        coins -= amount;
        return true;
    }
}
