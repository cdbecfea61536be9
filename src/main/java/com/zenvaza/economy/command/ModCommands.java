/*
 * Registers two Brigadier command trees, /ocs for everyone and /ocsadmin for operators, and routes
 * each leaf to a lambda or a private helper. Player-facing balance and shop branches act on the
 * caller's own attachment data, while admin branches that target someone else look them up by name
 * among online players and fail with a translated message if absent. Every balance change follows
 * the same order: read the attachment, mutate it, write it back with setData, then syncBalance.
 * Successful admin actions, and some failures, are also written to the mod log through actionLog.
 */
package com.zenvaza.economy.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.zenvaza.economy.ZenvazaEconomyMod;
import com.zenvaza.economy.config.CurrencySettings;
import com.zenvaza.economy.config.SecureConfig;
import com.zenvaza.economy.config.ShopConfig;
import com.zenvaza.economy.data.ModAttachments;
import com.zenvaza.economy.data.PlayerBalance;
import com.zenvaza.economy.data.PlayerChunkPurchaseData;
import com.zenvaza.economy.data.PurchaseLimitManager;
import com.zenvaza.economy.network.ServerPayloadHandler;
import com.zenvaza.economy.paypal.PayPalService;
import com.zenvaza.economy.rank.RankSubscriptionManager;
import com.zenvaza.economy.shop.ShopEntry;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public class ModCommands {

    /**
     * Each executes lambda returns a Brigadier result count: 1 where the branch handled the
     * command, 0 where it explicitly reports failure.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Public commands
        dispatcher.register(Commands.literal("ocs")
                .requires(source -> source.hasPermission(0))
                .executes(context -> {
                    // Bare /ocs shows the caller's coin balance; the instanceof pattern both
                    // rejects non-player senders and binds the player.
                    if (context.getSource().getEntity() instanceof ServerPlayer player) {
                        // Read-only use of the attachment, so no setData or sync is needed here.
                        PlayerBalance data = player.getData(ModAttachments.BALANCE);
                        player.sendSystemMessage(Component.translatable("message.zenvaza_economy.command.balance", data.getCoins()));
                    } else {
                        context.getSource().sendFailure(Component.translatable("message.zenvaza_economy.command.players_only"));
                    }
                    // Returns 1 on both paths, unlike the cancel branch, which returns 0 for
                    // non-players.
                    return 1;
                })
                .then(Commands.literal("shop")
                        .executes(context -> {
                            // A non-player sender gets no message here and the count is still 1.
                            if (context.getSource().getEntity() instanceof ServerPlayer player) {
                                openShop(player);
                            }
                            return 1;
                        })
                )
                .then(Commands.literal("cancel")
                        .executes(context -> {
                            if (context.getSource().getEntity() instanceof ServerPlayer player) {
                                // Cancellation work and any player feedback are left to
                                // PayPalService; this branch only guards the sender type.
                                PayPalService.requestCancellation(player);
                                return 1;
                            } else {
                                context.getSource().sendFailure(Component.translatable("message.zenvaza_economy.command.players_only"));
                                return 0;
                            }
                        })
                )
        );

        // Admin commands (/ocsadmin)
        dispatcher.register(Commands.literal("ocsadmin")
                .requires(source -> source.hasPermission(4)) // op level 4+
                .then(Commands.literal("shop")
                        .executes(context -> {
                            // Same shop opening as /ocs shop, reachable from the admin tree.
                            if (context.getSource().getEntity() instanceof ServerPlayer player) {
                                openShop(player);
                            }
                            return 1;
                        })
                )
                // GUI customisation: `/ocsadmin gui title (set|reset)`.
                .then(Commands.literal("gui")
                        .then(Commands.literal("title")
                                // No-arg: echo the current panel title.
                                .executes(GuiTitleCommand::show)
                                // `/ocsadmin gui title set <titre>`: applies the
                                // new label and broadcasts it to every client.
                                .then(Commands.literal("set")
                                        .then(Commands.argument("titre", StringArgumentType.greedyString())
                                                .executes(GuiTitleCommand::set)))
                                // `/ocsadmin gui title reset` clears the
                                // override and falls back to the default title.
                                .then(Commands.literal("reset")
                                        .executes(GuiTitleCommand::reset)))
                )
                // PayPal sub-commands
                .then(Commands.literal("paypal")
                        // Check current PayPal configuration status
                        .then(Commands.literal("status")
                                .executes(context -> {
                                    // The client ID is fetched even when unconfigured, but it is
                                    // only ever shown masked inside the success message.
                                    String clientId = SecureConfig.getPayPalClientId();
                                    boolean configured = SecureConfig.isConfigured();
                                    if (configured) {
                                        // false keeps this read-only status reply to the sender
                                        // alone.
                                        context.getSource().sendSuccess(
                                            () -> Component.translatable("message.zenvaza_economy.command.paypal_configured", SecureConfig.mask(clientId)),
                                            false
                                        );
                                    } else {
                                        context.getSource().sendFailure(Component.translatable("message.zenvaza_economy.paypal.not_configured"));
                                    }
                                    return 1;
                                })
                        )
                        // Store PayPal credentials (Client ID + Secret)
                        .then(Commands.literal("set")
                                .then(Commands.argument("client_id", StringArgumentType.word())
                                        .then(Commands.argument("client_secret", StringArgumentType.word())
                                                .executes(context -> {
                                                    // word() arguments stop at the first space, so each
                                                    // credential has to be a single token.
                                                    String clientId = StringArgumentType.getString(context, "client_id");
                                                    String clientSecret = StringArgumentType.getString(context, "client_secret");

                                                    // Storage reports success as a boolean, which this
                                                    // branch maps to result 1 or 0.
                                                    boolean stored = SecureConfig.storePayPalSecrets(clientId, clientSecret);

                                                    if (stored) {
                                                        // true relays the confirmation to other operators;
                                                        // only the masked client ID appears here and in the
                                                        // log line, never the secret.
                                                        context.getSource().sendSuccess(
                                                            () -> Component.translatable("message.zenvaza_economy.command.paypal_saved", SecureConfig.mask(clientId)),
                                                            true
                                                        );
                                                        ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("PAYPAL_SECRET_SET",
                                                                context.getSource().getTextName(), "paypal", SecureConfig.mask(clientId), "SUCCESS", null));
                                                        return 1;
                                                    } else {
                                                        context.getSource().sendFailure(Component.translatable("message.zenvaza_economy.command.paypal_save_failed"));
                                                        return 0;
                                                    }
                                                })
                                        )
                                )
                        )
                )
                .then(Commands.literal("add")
                        .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                .executes(context -> {
                                    // integer(1) makes Brigadier reject zero and negative amounts
                                    // before this lambda runs, so amount is at least 1.
                                    if (context.getSource().getEntity() instanceof ServerPlayer player) {
                                        int amount = IntegerArgumentType.getInteger(context, "amount");
                                        PlayerBalance data = player.getData(ModAttachments.BALANCE);
                                        // The mutated object is written back with setData before
                                        // syncBalance, so the sync sends the updated balance.
                                        data.addCoins(amount);
                                        player.setData(ModAttachments.BALANCE, data);
                                        ServerPayloadHandler.syncBalance(player);
                                        player.sendSystemMessage(Component.translatable("message.zenvaza_economy.command.self_added", amount));
                                        // Actor and target are the same player for self edits; the
                                        // amount is formatted with the active currency and
                                        // prefixed with a plus sign.
                                        ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("BALANCE_ADD_SELF",
                                                player.getName().getString(), player.getName().getString(), "+" + CurrencySettings.active().format(amount), "SUCCESS", null));
                                    }
                                    return 1;
                                })
                        )
                )
                .then(Commands.literal("remove")
                        .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                .executes(context -> {
                                    if (context.getSource().getEntity() instanceof ServerPlayer player) {
                                        int amount = IntegerArgumentType.getInteger(context, "amount");
                                        PlayerBalance data = player.getData(ModAttachments.BALANCE);
                                        // No balance check happens here; how removeCoins treats an
                                        // amount above the current balance is up to PlayerBalance.
                                        data.removeCoins(amount);
                                        player.setData(ModAttachments.BALANCE, data);
                                        ServerPayloadHandler.syncBalance(player);
                                        player.sendSystemMessage(Component.translatable("message.zenvaza_economy.command.self_removed", amount));
                                        // Mirrors the add branch, with a minus sign on the
                                        // formatted amount.
                                        ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("BALANCE_REMOVE_SELF",
                                                player.getName().getString(), player.getName().getString(), "-" + CurrencySettings.active().format(amount), "SUCCESS", null));
                                    }
                                    return 1;
                                })
                        )
                )
                // Admin convenience commands: give/take coins on another player
                .then(Commands.literal("give")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                        .executes(context -> {
                                            String playerName = StringArgumentType.getString(context, "player");
                                            int amount = IntegerArgumentType.getInteger(context, "amount");
                                            // Shared helper; the final true selects adding coins.
                                            return modifyOtherPlayerBalance(context.getSource(), playerName, amount, true);
                                        })
                                )
                        )
                )
                .then(Commands.literal("take")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                        .executes(context -> {
                                            String playerName = StringArgumentType.getString(context, "player");
                                            int amount = IntegerArgumentType.getInteger(context, "amount");
                                            // Same helper; false selects removing coins.
                                            return modifyOtherPlayerBalance(context.getSource(), playerName, amount, false);
                                        })
                                )
                        )
                )
                // /ocsadmin ranktest <player> <rank> <seconds>: sets a test expiry window for a rank
                .then(Commands.literal("ranktest")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .then(Commands.argument("rank", StringArgumentType.word())
                                        .then(Commands.argument("seconds", IntegerArgumentType.integer(1))
                                                .executes(context -> {
                                                    String playerName = StringArgumentType.getString(context, "player");
                                                    String rank = StringArgumentType.getString(context, "rank");
                                                    int seconds = IntegerArgumentType.getInteger(context, "seconds");
                                                    try {
                                                        // The player name is passed as typed; unlike give
                                                        // and take, it is not looked up among online players
                                                        // here.
                                                        RankSubscriptionManager.setTestSeconds(playerName, rank, seconds);
                                                        context.getSource().sendSuccess(
                                                                () -> Component.translatable("message.zenvaza_economy.command.rank_test", playerName, rank, seconds),
                                                                true
                                                        );
                                                        ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("RANK_TEST_SET",
                                                                context.getSource().getTextName(), playerName, seconds + "s", "SUCCESS", "rank=" + rank));
                                                        return 1;
                                                    } catch (Exception e) {
                                                        context.getSource().sendFailure(Component.literal(CurrencySettings.active().decorateError(e.getMessage())));
                                                        return 0;
                                                    }
                                                })
                                        )
                                )
                        )
                )
                // Resets purchase limits for a player. Optionally restricted to
                // a specific entry via [entry]: when omitted all of the player's
                // purchase data is cleared; when set, only that entry is reset.
                .then(Commands.literal("resetpurchases")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(context -> {
                                    String playerName = StringArgumentType.getString(context, "player");
                                    // getPlayerByName only searches online players, so an offline
                                    // target fails here even if purchase data exists for them.
                                    ServerPlayer target = context.getSource().getServer().getPlayerList().getPlayerByName(playerName);
                                    if (target == null) {
                                        context.getSource().sendFailure(Component.translatable("message.zenvaza_economy.admin.player_not_found", playerName));
                                        return 0;
                                    }
                                    // A false result means there was nothing to clear; that case
                                    // is reported to the sender and logged as a warning with
                                    // reason no_purchase_data.
                                    if (PurchaseLimitManager.resetPlayer(target.getUUID())) {
                                        context.getSource().sendSuccess(
                                                () -> Component.translatable("message.zenvaza_economy.admin.purchases_reset", playerName),
                                                true
                                        );
                                        ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("PURCHASE_RESET",
                                                context.getSource().getTextName(), playerName, "ALL", "SUCCESS", null));
                                        return 1;
                                    } else {
                                        context.getSource().sendFailure(Component.translatable("message.zenvaza_economy.admin.no_purchases", playerName));
                                        ZenvazaEconomyMod.LOGGER.warn(ZenvazaEconomyMod.actionLog("PURCHASE_RESET",
                                                context.getSource().getTextName(), playerName, "ALL", "FAILED", "no_purchase_data"));
                                        return 0;
                                    }
                                })
                                // Alternative syntax: specify entry name to reset only that entry
                                .then(Commands.argument("entry", StringArgumentType.greedyString())
                                        .executes(context -> {
                                            String playerName = StringArgumentType.getString(context, "player");
                                            String entryName = StringArgumentType.getString(context, "entry");
                                            ServerPlayer target = context.getSource().getServer().getPlayerList().getPlayerByName(playerName);
                                            if (target == null) {
                                                context.getSource().sendFailure(Component.translatable("message.zenvaza_economy.admin.player_not_found", playerName));
                                                return 0;
                                            }
                                            // Matching is case-insensitive against the loaded shop
                                            // list, so typing diamond sword finds an entry named
                                            // Diamond Sword; the first match in list order wins.
                                            ShopEntry targetEntry = findShopEntryByName(entryName);
                                            if (targetEntry == null) {
                                                context.getSource().sendFailure(Component.translatable("message.zenvaza_economy.admin.entry_not_found", entryName));
                                                return 0;
                                            }
                                            if (PurchaseLimitManager.resetPlayerEntry(target.getUUID(), targetEntry)) {
                                                context.getSource().sendSuccess(
                                                        () -> Component.translatable("message.zenvaza_economy.admin.entry_reset", targetEntry.name, playerName),
                                                        true
                                                );
                                                ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("PURCHASE_RESET",
                                                        context.getSource().getTextName(), playerName, targetEntry.name, "SUCCESS", null));
                                                return 1;
                                            } else {
                                                // A known entry that this player never bought is
                                                // logged as a warning with reason
                                                // entry_not_purchased.
                                                context.getSource().sendFailure(Component.translatable("message.zenvaza_economy.admin.entry_not_purchased"));
                                                ZenvazaEconomyMod.LOGGER.warn(ZenvazaEconomyMod.actionLog("PURCHASE_RESET",
                                                        context.getSource().getTextName(), playerName, targetEntry.name, "FAILED", "entry_not_purchased"));
                                                return 0;
                                            }
                                        })
                                )
                        )
                )
                // Admin command to reset land chunk purchases for a player.
                // Syntax: /ocsadmin chunkreset <player> [amount]
                //   - without [amount]: fully reset all purchased chunks
                //   - with [amount]  : reduce purchased chunks by [amount]
                .then(Commands.literal("chunkreset")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(context -> chunkReset(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "player"),
                                        -1 // -1 means "reset ALL" instead of a partial reduction
                                ))
                                .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                        .executes(context -> chunkReset(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "player"),
                                                IntegerArgumentType.getInteger(context, "amount")
                                        ))
                                )
                        )
                )
        );
    }

    /**
     * Resets (fully or partially) the land chunk purchases of a player.
     *
     * @param source     The command source (used for feedback messages)
     * @param playerName Target player name (must be online)
     * @param amount     Number of chunks to remove. Use -1 to reset ALL purchased chunks.
     * @return 1 on success, 0 on failure
     */
    private static int chunkReset(CommandSourceStack source, String playerName, int amount) {
        // Rejects null or blank names before any lookup.
        if (playerName == null || playerName.isBlank()) {
            source.sendFailure(Component.translatable("message.zenvaza_economy.admin.invalid_player"));
            return 0;
        }
        // Only online players can be edited, because the chunk data is read from and written to
        // the ServerPlayer attachment.
        ServerPlayer target = source.getServer().getPlayerList().getPlayerByName(playerName);
        if (target == null) {
            source.sendFailure(Component.translatable("message.zenvaza_economy.command.player_must_be_online", playerName));
            return 0;
        }
        PlayerChunkPurchaseData data = target.getData(ModAttachments.CHUNK_PURCHASE_DATA);
        // before is captured ahead of any change so the log can show the transition.
        int before = data.getPurchasedChunks();
        // A player with zero or fewer chunks fails here for both full and partial resets; the log
        // records ALL for a full reset, otherwise the requested amount.
        if (before <= 0) {
            source.sendFailure(Component.translatable("message.zenvaza_economy.command.no_chunks", playerName));
            ZenvazaEconomyMod.LOGGER.warn(ZenvazaEconomyMod.actionLog("CHUNK_RESET",
                    source.getTextName(), playerName, amount < 0 ? "ALL" : String.valueOf(amount), "FAILED", "no_chunks_purchased"));
            return 0;
        }
        int removed;
        // Any negative amount selects a full reset; only -1 is passed for it, since Brigadier
        // keeps user amounts at 1 or more.
        if (amount < 0) {
            // Full reset requested (amount omitted)
            removed = before;
            data.reset();
        } else {
            // Partial reduction; the data class reports how many chunks were removed
            removed = data.reducePurchasedChunks(amount);
        }
        // The modified attachment is written back before after is read and before any feedback is
        // sent.
        target.setData(ModAttachments.CHUNK_PURCHASE_DATA, data);
        // after is read back from the data rather than computed as before minus removed. For
        // example, before 5 with amount 2 reports whatever reducePurchasedChunks left behind.
        int after = data.getPurchasedChunks();
        // max is only used in the two messages below; it does not limit the reset.
        int max = PlayerChunkPurchaseData.getMaxPurchasableChunks();
        // The operator sees the target name, removed, after and max; true relays it to other
        // operators, and the target gets the same numbers without their name.
        source.sendSuccess(
                () -> Component.translatable("message.zenvaza_economy.command.chunks_reset", playerName, removed, after, max),
                true
        );
        target.sendSystemMessage(
                Component.translatable("message.zenvaza_economy.command.chunks_refunded", removed, after, max)
        );
        // The extra field records removed, before and after, so a partial reset can be checked
        // from the log alone.
        ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("CHUNK_RESET",
                source.getTextName(), playerName, amount < 0 ? "ALL" : String.valueOf(amount),
                "SUCCESS", "removed=" + removed + ",before=" + before + ",after=" + after));
        return 1;
    }

    /**
     * Adds or removes coins from another player's balance.
     *
     * @param source  The command source (used for feedback messages)
     * @param playerName The target player's username
     * @param amount  The amount of coins to add or remove
     * @param isAdd   true to add coins, false to remove them
     * @return 1 on success, 0 on failure
     */
    private static int modifyOtherPlayerBalance(CommandSourceStack source, String playerName, int amount, boolean isAdd) {
        // Rejects null or blank names before the online lookup.
        if (playerName == null || playerName.isBlank()) {
            source.sendFailure(Component.translatable("message.zenvaza_economy.admin.invalid_player"));
            return 0;
        }
        ServerPlayer target = source.getServer().getPlayerList().getPlayerByName(playerName);
        if (target == null) {
            source.sendFailure(Component.translatable("message.zenvaza_economy.admin.player_not_found", playerName));
            return 0;
        }
        // data is mutated in one branch, and both branches send feedback and a log line before the
        // shared write-back below.
        PlayerBalance data = target.getData(ModAttachments.BALANCE);
        if (isAdd) {
            // amount is already at least 1, because both give and take declare integer(1).
            data.addCoins(amount);
            // Success feedback for the admin who ran the command
            source.sendSuccess(() -> Component.translatable("message.zenvaza_economy.admin.balance_added", amount, target.getName().getString()), true);
            // Notify the target player that they received coins
            target.sendSystemMessage(Component.translatable("message.zenvaza_economy.command.received_admin", amount));
            // The log extra field records which command ran, give or take, since both share the
            // BALANCE_MODIFY action.
            ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("BALANCE_MODIFY",
                    source.getTextName(), target.getName().getString(), "+" + CurrencySettings.active().format(amount), "SUCCESS", "command=give"));
        } else {
            data.removeCoins(amount);
            // Success feedback for the admin who ran the command
            source.sendSuccess(() -> Component.translatable("message.zenvaza_economy.admin.balance_removed", amount, target.getName().getString()), true);
            // Notify the target player that coins were removed
            target.sendSystemMessage(Component.translatable("message.zenvaza_economy.command.removed_admin", amount));
            ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("BALANCE_MODIFY",
                    source.getTextName(), target.getName().getString(), "-" + CurrencySettings.active().format(amount), "SUCCESS", "command=take"));
        }
        // The write-back and sync sit after the if, so give and take share them; the sync pushes
        // the new balance to the target, not to the command sender.
        target.setData(ModAttachments.BALANCE, data);
        ServerPayloadHandler.syncBalance(target);
        return 1;
    }

    // Finds a shop entry by name (case-insensitive)
    private static ShopEntry findShopEntryByName(String entryName) {
        // Linear scan over ShopConfig.getEntries(); entries with a null name are skipped, and null
        // is returned when nothing matches, which the caller turns into entry_not_found.
        for (ShopEntry entry : ShopConfig.getEntries()) {
            if (entry.name != null && entry.name.equalsIgnoreCase(entryName)) {
                return entry;
            }
        }
        return null;
    }

    // Sends shop data to a player to open the GUI
    private static void openShop(ServerPlayer player) {
        // Builds a fresh shop payload for this player with the flag set to true and sends it only
        // to them; the empty array fills the varargs slot for extra payloads.
        PacketDistributor.sendToPlayer(player,
                ServerPayloadHandler.buildShopDataPayload(player, true), new CustomPacketPayload[0]);
    }
}
