/*
 * Keeps the client's shop state in public static fields: a balance plus three lists that parse
 * replaces with whatever the latest JSON strings decode to.
 */
package com.zenvaza.economy.gui;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenvaza.economy.config.ShopConfig;
import com.zenvaza.economy.shop.ShopEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Dados do shop no lado do cliente.
 */
public class ClientShopData {

    /**
     * Starts at 0, and parse never changes it, so it must be set separately.
     */
    public static int balance = 0;
    public static List<ShopConfig.CoinPackage> packages = new ArrayList<>();
    public static List<ShopEntry> shopEntries = new ArrayList<>();
    public static List<RankSubscriptionView> subscriptions = new ArrayList<>();

    /**
     * Parseia as strings JSON; resultados nulos viram listas vazias.
     */
    public static void parse(String packagesJson, String shopJson, String subscriptionsJson) {
        Gson gson = new Gson();
        // Gson returns null for null input, so each result is checked and replaced with an empty
        // list. Malformed JSON throws, leaving the fields parsed before it already replaced.
        packages = gson.fromJson(packagesJson,
                new TypeToken<List<ShopConfig.CoinPackage>>() {}.getType());
        if (packages == null) packages = new ArrayList<>();

        shopEntries = gson.fromJson(shopJson,
                new TypeToken<List<ShopEntry>>() {}.getType());
        if (shopEntries == null) shopEntries = new ArrayList<>();

        subscriptions = gson.fromJson(subscriptionsJson,
                new TypeToken<List<RankSubscriptionView>>() {}.getType());
        if (subscriptions == null) subscriptions = new ArrayList<>();
    }

    /**
     * Gson calls the no-arg constructor, so keys absent from the JSON keep these defaults.
     */
    public static class RankSubscriptionView {
        public String rank = "";
        public int price = 0;
        public int durationDays = 0;
        public boolean renewable = false;
        public long expiresAt = 0;
    }
}
