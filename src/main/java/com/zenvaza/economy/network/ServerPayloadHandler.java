package com.zenvaza.economy.network;

import com.google.gson.Gson;
import com.zenvaza.economy.ZenvazaEconomyMod;
import com.zenvaza.economy.config.BrandingSettings;
import com.zenvaza.economy.config.CurrencySettings;
import com.zenvaza.economy.config.ModConfig;
import com.zenvaza.economy.config.ShopConfig;
import com.zenvaza.economy.data.BalanceStorage;
import com.zenvaza.economy.data.ModAttachments;
import com.zenvaza.economy.data.PlayerBalance;
import com.zenvaza.economy.data.PlayerChunkPurchaseData;
import com.zenvaza.economy.data.PurchaseLimitManager;
import com.zenvaza.economy.integration.EasyNpcIntegration;
import com.zenvaza.economy.item.PurchasedItemProtection;
import com.zenvaza.economy.network.payloads.AdminActionPayload;
import com.zenvaza.economy.network.payloads.BrandingPayload;
import com.zenvaza.economy.network.payloads.BuyOCPayload;
import com.zenvaza.economy.network.payloads.CancelPayPalOrderPayload;
import com.zenvaza.economy.network.payloads.ChunkBuyPayload;
import com.zenvaza.economy.network.payloads.RequestShopPayload;
import com.zenvaza.economy.network.payloads.ResetPurchasePayload;
import com.zenvaza.economy.network.payloads.ShopBuyPayload;
import com.zenvaza.economy.network.payloads.ShopConfigDataPayload;
import com.zenvaza.economy.network.payloads.ShopConfigUpdatePayload;
import com.zenvaza.economy.network.payloads.ShopDataPayload;
import com.zenvaza.economy.network.payloads.SyncBalancePayload;
import com.zenvaza.economy.network.payloads.ToggleRankRenewalPayload;
import com.zenvaza.economy.paypal.PayPalService;
import com.zenvaza.economy.rank.FtbRanksIntegration;
import com.zenvaza.economy.rank.RankSubscriptionManager;
import com.zenvaza.economy.shop.ShopEntry;
import com.zenvaza.economy.util.SnbtTopLevelKeyScanner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handlers server-side para payloads recebidos do cliente.
 *
 * Todas as operações financeiras e comandos críticos são executados
 * EXCLUSIVAMENTE no servidor — a GUI apenas envia a intenção.
 *
 * Cada alteração de saldo é seguida de syncBalance(), que chama
 * BalanceStorage.syncFromPlayer() e envia o saldo ao cliente.
 *
 * REGRAS DE SEGURANÇA:
 * - Verificar saldo antes de qualquer débito
 * - NUNCA confiar no valor enviado pelo cliente sem validação
 */
public class ServerPayloadHandler {

    // ==================== SOLICITAÇÃO DE LOJA ====================

    /** Cliente pediu para abrir a loja: servidor envia dados. */
    public static void handleRequestShop(RequestShopPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        context.reply(buildShopDataPayload(player, true));
    }

    // ==================== COMPRA DE OC ====================

    /**
     * Cliente clicou "Comprar". Servidor valida o índice do pacote e cria ordem PayPal.
     * NÃO credita saldo aqui.
     */
    public static void handleBuyOC(BuyOCPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;

        List<ShopConfig.CoinPackage> packages = ShopConfig.getCoinPackages();
        // The index comes from the client. Out-of-range values are dropped without a message or
        // log.
        if (payload.packageIndex() < 0 || payload.packageIndex() >= packages.size()) return;

        ShopConfig.CoinPackage pkg = packages.get(payload.packageIndex());
        // No coins are credited at this point.
        PayPalService.requestOrder(player, pkg);
    }

    /** Cliente pediu o cancelamento do pedido PayPal em andamento. */
    public static void handleCancelPayPalOrder(CancelPayPalOrderPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        PayPalService.requestCancellation(player);
    }

    // ==================== COMPRA NA LOJA ====================

    /**
     * Cliente clicou "Comprar" em um item da loja.
     * Valida tipo de entrada antes de executar — código defensivo garante
     * que compras de CHUNK pelo botão genérico sejam rejeitadas mesmo
     * que um cliente modificado tente.
     */
    public static void handleShopBuy(ShopBuyPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;

        List<ShopEntry> entries = ShopConfig.getEntries();
        // The index comes from the client. Out-of-range values are dropped without a message or
        // log.
        if (payload.entryIndex() < 0 || payload.entryIndex() >= entries.size()) return;

        ShopEntry entry = entries.get(payload.entryIndex());
        CurrencySettings currency = CurrencySettings.active();

        // CHUNK rejeitado no botão genérico — compras de chunk têm fluxo próprio
        if (entry.type == ShopEntry.Type.CHUNK) {
            player.sendSystemMessage(Component.translatable("message.zenvaza_economy.shop.use_chunk_screen"));
            ZenvazaEconomyMod.LOGGER.warn(ZenvazaEconomyMod.actionLog("SHOP_PURCHASE",
                    player.getName().getString(), entry.name,
                    currency.format(entry.price), "DENIED", "reason=invalid_chunk_purchase_route"));
            return;
        }

        // Bloquear compra se FTB Ranks não está disponível
        if (entry.type == ShopEntry.Type.RANK && !FtbRanksIntegration.isAvailable()) {
            player.sendSystemMessage(Component.translatable("message.zenvaza_economy.shop.rank_unavailable"));
            ZenvazaEconomyMod.LOGGER.warn(ZenvazaEconomyMod.actionLog("SHOP_PURCHASE",
                    player.getName().getString(), entry.name,
                    currency.format(entry.price), "DENIED", "reason=ftbranks_unavailable"));
            return;
        }

        // Rejeita compra se o jogador já possui o rank — evita cobrança sem alteração de estado
        if (entry.type == ShopEntry.Type.RANK && RankSubscriptionManager.playerAlreadyHasRank(player.getUUID(), entry.rank)) {
            player.sendSystemMessage(Component.translatable("message.zenvaza_economy.shop.rank_owned", entry.rank));
            ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("SHOP_PURCHASE",
                    player.getName().getString(), entry.name,
                    currency.format(entry.price), "DENIED", "reason=rank_already_owned"));
            return;
        }

        // Rejeita produto repetido quando a compra já atingiu o limite configurado.
        if (PurchaseLimitManager.hasReachedLimit(player.getUUID(), entry)) {
            // A limit of 1 or less uses the one-time message. Otherwise the limit is shown, for
            // example "limit 3".
            int purchaseLimit = entry.getEffectivePurchaseLimit();
            if (purchaseLimit <= 1) {
                player.sendSystemMessage(Component.translatable("message.zenvaza_economy.shop.unique_used"));
            } else {
                player.sendSystemMessage(Component.translatable("message.zenvaza_economy.shop.limit_reached", purchaseLimit));
            }
            ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("SHOP_PURCHASE",
                    player.getName().getString(), entry.name,
                    currency.format(entry.price), "DENIED",
                    "reason=purchase_limit_reached,limit=" + purchaseLimit));
            return;
        }

        // When removeCoins reports insufficient funds, nothing has been executed or recorded yet.
        PlayerBalance balance = player.getData(ModAttachments.BALANCE);
        if (!balance.removeCoins(entry.price)) {
            player.sendSystemMessage(Component.translatable("message.zenvaza_economy.shop.insufficient_balance"));
            return;
        }

        // Executa a entrada
        player.setData(ModAttachments.BALANCE, balance);
        // The renewable flag from the client only takes effect for RANK entries with
        // rankRenewableAllowed, and for those with a positive rankDurationDays.
        boolean executed = executeShopEntry(player, entry, payload.renewable());

        // The limit is recorded only after a successful delivery, so a refunded purchase does not
        // count toward it.
        if (executed) {
            // Registra a compra apenas quando a entrada foi executada com sucesso.
            // A assinatura recorrente já registra dentro do fluxo de rank.
            PurchaseLimitManager.recordPurchase(player.getUUID(), entry);
            player.sendSystemMessage(Component.translatable("message.zenvaza_economy.shop.success", entry.name));
            syncBalance(player);
            ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("SHOP_PURCHASE",
                    player.getName().getString(), entry.name,
                    currency.format(entry.price), "SUCCESS",
                    "type=" + entry.type));
        } else {
            // Rollback: devolve moedas ao jogador se a execução falhou
            balance.addCoins(entry.price);
            player.setData(ModAttachments.BALANCE, balance);
            syncBalance(player);
            player.sendSystemMessage(Component.translatable("message.zenvaza_economy.shop.failed_refunded"));
            ZenvazaEconomyMod.LOGGER.error(ZenvazaEconomyMod.actionLog("SHOP_PURCHASE",
                    player.getName().getString(), entry.name,
                    currency.format(entry.price), "FAILED", "reason=delivery_failed,refunded=true"));
        }
    }

    // ==================== ADMIN: CONFIGURAÇÃO DE LOJA ====================

    /**
     * Admin editou a loja na tela e clicou "Salvar".
     * Valida permissão (op level 4), persiste o JSON e faz reload imediato.
     */
    public static void handleShopConfigUpdate(ShopConfigUpdatePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;

        // Op level 4 is rechecked on the server because any client can send this payload, whatever
        // its GUI shows.
        if (!player.hasPermissions(4)) {
            player.sendSystemMessage(Component.translatable("message.zenvaza_economy.admin.denied"));
            return;
        }

        try {
            ShopConfig.saveAndReload(payload.json());
            if (payload.notifyPlayer()) {
                player.sendSystemMessage(Component.translatable("message.zenvaza_economy.admin.shop_saved"));
            } else {
                // Passing true shows the autosave notice in the action bar instead of chat.
                player.displayClientMessage(Component.translatable("message.zenvaza_economy.admin.shop_autosaved"), true);
            }
            ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("SHOP_CONFIG_SAVE",
                    player.getName().getString(), "shop.json", "-", "SUCCESS", null));
        } catch (Exception e) {
            // Exceptions without a message are reported by class name, for example
            // "NullPointerException".
            String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            player.sendSystemMessage(Component.translatable("message.zenvaza_economy.admin.config_rejected", reason));
            ZenvazaEconomyMod.LOGGER.error(ZenvazaEconomyMod.actionLog("SHOP_CONFIG_SAVE",
                    player.getName().getString(), "shop.json", "-", "FAILED", reason), e);
        }
    }

    // ==================== UTILITÁRIOS ====================

    /** Envia ao jogador o nome, símbolo e prefixo da moeda ativa e o título da loja. */
    public static void sendBranding(ServerPlayer player) {
        CurrencySettings currency = CurrencySettings.active();
        player.connection.send(new BrandingPayload(
                currency.displayName(),
                currency.symbol(),
                currency.symbolPosition().configValue(),
                currency.chatPrefix(),
                BrandingSettings.active().shopTitleTemplate()));
    }

    /** Reenvia o branding atual a todos os jogadores online. */
    public static void broadcastBranding(MinecraftServer server) {
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sendBranding(player);
        }
    }

    /** Sincroniza o saldo atual do jogador com o cliente via Payload. */
    public static void syncBalance(ServerPlayer player) {
        PlayerBalance balance = player.getData(ModAttachments.BALANCE);
        // The storage sync runs before the packet, so the value sent matches what was just stored.
        BalanceStorage.syncFromPlayer(player);
        player.connection.send(new SyncBalancePayload(balance.getCoins()));
    }

    /**
     * Constrói o payload com dados da loja para envio ao cliente.
     * Serializa as listas de entradas como JSON para facilitar a parse client-side.
     */
    public static ShopDataPayload buildShopDataPayload(ServerPlayer player) {
        return buildShopDataPayload(player, false);
    }

    /** Constrói o payload da loja com indicação explícita de abertura de tela. */
    public static ShopDataPayload buildShopDataPayload(ServerPlayer player, boolean openScreen) {
        PlayerBalance balance = player.getData(ModAttachments.BALANCE);
        Gson gson = new Gson();

        String packagesJson = gson.toJson(ShopConfig.getCoinPackages());
        String entriesJson  = gson.toJson(ShopConfig.getEntries());
        // Envia as assinaturas de rank do jogador para a GUI mostrar o estado de renovação.
        String renewalJson  = gson.toJson(RankSubscriptionManager.getSubscriptionsForPlayer(player.getUUID()));

        // openScreen is true only when called from handleRequestShop. The one-argument overload
        // passes false for refreshes.
        return new ShopDataPayload(balance.getCoins(), packagesJson, entriesJson, renewalJson, openScreen);
    }

    /**
     * Alterna a preferência de renovação de uma assinatura de rank já existente.
     * O cliente informa só o nome do rank; toda regra financeira continua no servidor.
     */
    public static void handleToggleRankRenewal(ToggleRankRenewalPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;

        // A false result means nothing changed, which is reported to the player as a missing
        // subscription.
        boolean changed = RankSubscriptionManager.setRenewable(
                player.getUUID(), payload.rank(), payload.renewable());

        if (changed) {
            player.sendSystemMessage(Component.translatable(
                    "message.zenvaza_economy.rank.renewal_toggle",
                    payload.rank(),
                    Component.translatable(payload.renewable()
                            ? "gui.zenvaza_economy.common.enabled"
                            : "gui.zenvaza_economy.common.disabled")));
            // Reenvia o estado completo para a GUI mostrar de imediato
            // a nova preferência de renovação daquele rank.
            player.connection.send(buildShopDataPayload(player));
            ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("RANK_RENEWAL_TOGGLE",
                    player.getName().getString(), payload.rank(), payload.renewable() ? "ON" : "OFF",
                    "SUCCESS", null));
        } else {
            player.sendSystemMessage(Component.translatable(
                    "message.zenvaza_economy.rank.subscription_not_found", payload.rank()));
            ZenvazaEconomyMod.LOGGER.warn(ZenvazaEconomyMod.actionLog("RANK_RENEWAL_TOGGLE",
                    player.getName().getString(), payload.rank(), payload.renewable() ? "ON" : "OFF",
                    "FAILED", "subscription_not_found"));
        }
    }

    // ==================== ADMIN: ACOES DO PAINEL ====================

    /**
     * Executa uma ação administrativa. Todas as ações validam permissão de op antes.
     *
     * Convenção de ações:
     *   0 = Recarregar loja         (amount ignorado)
     *   1 = Avisar que configs exigem reinício (amount ignorado)
     *   2 = Adicionar moedas a mim  (playerName ignorado — usa o próprio admin)
     *   3 = Remover moedas de mim   (playerName ignorado — usa o próprio admin)
     *   4 = Adicionar moedas a um jogador (playerName obrigatório)
     *   5 = Remover moedas de um jogador  (playerName obrigatório)
     *   6 = Abrir o editor da loja
     */
    public static void handleAdminAction(AdminActionPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;

        if (!player.hasPermissions(4)) {
            player.sendSystemMessage(Component.translatable("message.zenvaza_economy.admin.denied"));
            return;
        }

        switch (payload.actionType()) {
            case 0 -> {
                if (ShopConfig.load()) {
                    player.sendSystemMessage(Component.translatable("message.zenvaza_economy.admin.shop_reloaded"));
                    ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("SHOP_CONFIG_RELOAD",
                            player.getName().getString(), "shop.json", "-", "SUCCESS", null));
                } else {
                    player.sendSystemMessage(Component.translatable("message.zenvaza_economy.admin.shop_invalid"));
                    ZenvazaEconomyMod.LOGGER.warn(ZenvazaEconomyMod.actionLog("SHOP_CONFIG_RELOAD",
                            player.getName().getString(), "shop.json", "-", "FAILED", "validation_failed"));
                }
            }
            case 1 -> {
                player.sendSystemMessage(Component.translatable("message.zenvaza_economy.admin.restart_config"));
                ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("CONFIG_RELOAD_INFO",
                        player.getName().getString(), "config.toml", "restart_required", "SUCCESS", null));
            }
            // Self actions pass the admin's own name, so the target lookup resolves back to the
            // admin.
            case 2 -> modifyBalance(player, player.getName().getString(), payload.amount(), true);
            case 3 -> modifyBalance(player, player.getName().getString(), payload.amount(), false);
            case 4 -> modifyBalance(player, payload.playerName(), payload.amount(), true);
            case 5 -> modifyBalance(player, payload.playerName(), payload.amount(), false);
            case 6 -> sendShopConfigToEditor(player);
            default -> player.sendSystemMessage(Component.translatable("message.zenvaza_economy.admin.unknown_action"));
        }
    }

    /**
     * Reseta limites de compra por decisão administrativa.
     *
     * Sem nome de entrada, reseta todas as compras do jogador;
     * com nome de entrada, reseta apenas aquela entrada.
     *
     * A verificação de OP acontece novamente aqui, sem aceitar confiança no cliente.
     */
    public static void handleResetPurchase(ResetPurchasePayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer admin)) return;

        if (!admin.hasPermissions(4)) {
            admin.sendSystemMessage(Component.translatable("message.zenvaza_economy.admin.denied"));
            return;
        }

        // A null name is treated as empty, and surrounding spaces are trimmed before lookup.
        String playerName = payload.playerName() == null ? "" : payload.playerName().trim();
        if (playerName.isBlank()) {
            admin.sendSystemMessage(Component.translatable("message.zenvaza_economy.admin.invalid_player"));
            return;
        }

        // Reset usa o UUID do jogador conectado; alvo offline é rejeitado.
        ServerPlayer target = admin.server.getPlayerList().getPlayerByName(playerName);
        // getPlayerByName only finds online players.
        if (target == null) {
            admin.sendSystemMessage(Component.translatable("message.zenvaza_economy.admin.player_not_found", playerName));
            return;
        }

        String entryName = payload.entryName() == null ? "" : payload.entryName().trim();
        // A null or blank entry name resets every recorded purchase of the target.
        if (entryName.isBlank()) {
            // Limpa todas as compras registradas do jogador.
            if (PurchaseLimitManager.resetPlayer(target.getUUID())) {
                admin.sendSystemMessage(Component.translatable("message.zenvaza_economy.admin.purchases_reset", playerName));
                ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("PURCHASE_RESET",
                        admin.getName().getString(), playerName, "ALL", "SUCCESS", null));
            } else {
                admin.sendSystemMessage(Component.translatable("message.zenvaza_economy.admin.no_purchases", playerName));
                ZenvazaEconomyMod.LOGGER.warn(ZenvazaEconomyMod.actionLog("PURCHASE_RESET",
                        admin.getName().getString(), playerName, "ALL", "FAILED", "no_purchase_data"));
            }
            return;
        }

        // Reset por item exige que o nome exista na loja atual.
        ShopEntry entry = findShopEntryByName(entryName);
        if (entry == null) {
            admin.sendSystemMessage(Component.translatable("message.zenvaza_economy.admin.entry_not_found", entryName));
            return;
        }

        if (PurchaseLimitManager.resetPlayerEntry(target.getUUID(), entry)) {
            admin.sendSystemMessage(Component.translatable("message.zenvaza_economy.admin.entry_reset", entry.name, playerName));
            ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("PURCHASE_RESET",
                    admin.getName().getString(), playerName, entry.name, "SUCCESS", null));
        } else {
            admin.sendSystemMessage(Component.translatable("message.zenvaza_economy.admin.entry_not_purchased"));
            ZenvazaEconomyMod.LOGGER.warn(ZenvazaEconomyMod.actionLog("PURCHASE_RESET",
                    admin.getName().getString(), playerName, entry.name, "FAILED", "entry_not_purchased"));
        }
    }

    /**
     * Envia ao admin o JSON atual da loja, com sugestões de ranks e NPCs, para o editor.
     */
    private static void sendShopConfigToEditor(ServerPlayer player) {
        Path path = ShopConfig.getShopFile();
        try {
            // The file is read as it stands on disk. Any failure here or while building
            // suggestions aborts the whole send with a single error message.
            String json = Files.readString(path);
            Gson gson = new Gson();
            String ranksJson = gson.toJson(readRankSuggestions(player));
            String npcsJson = gson.toJson(readNpcSuggestions(player));
            player.connection.send(new ShopConfigDataPayload(json, ranksJson, npcsJson));
            ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("SHOP_EDITOR_OPEN",
                    player.getName().getString(), "shop_editor", "-", "SUCCESS", null));
        } catch (Exception e) {
            player.sendSystemMessage(Component.translatable("message.zenvaza_economy.admin.shop_read_failed"));
            ZenvazaEconomyMod.LOGGER.error(ZenvazaEconomyMod.actionLog("SHOP_EDITOR_OPEN",
                    player.getName().getString(), "shop_editor", "-", "FAILED", e.getMessage()), e);
        }
    }

    /**
     * Lê os ranks cadastrados no FTB Ranks para sugestões no editor de ações.
     */
    private static List<String> readRankSuggestions(ServerPlayer admin) {
        // Usa a API Java como fonte primária. A leitura direta do SNBT só ocorre
        // se a API não retornar nenhum rank.
        List<String> apiRanks = FtbRanksIntegration.getRankIds();
        // A non-empty API result always wins over the SNBT file.
        if (!apiRanks.isEmpty()) {
            return apiRanks;
        }

        // The path is normalised on both sides of the resolve, so the ranks file always sits under
        // the world root.
        java.nio.file.Path path = admin.server.getWorldPath(LevelResource.ROOT)
                .normalize()
                .resolve("serverconfig/ftbranks/ranks.snbt")
                .normalize();
        try {
            if (!Files.exists(path)) {
                return List.of();
            }

            List<String> ranks = SnbtTopLevelKeyScanner.extract(Files.readString(path));
            if (ranks.isEmpty()) {
                ZenvazaEconomyMod.LOGGER.warn(ZenvazaEconomyMod.actionLog("FTBRANKS_SUGGESTIONS_LOAD",
                        admin.getName().getString(), path.toString(), "-", "SKIPPED", "reason=no_top_level_rank_ids"));
            }
            // An empty list is still returned after the warning, so the editor opens without rank
            // suggestions.
            return ranks;
        } catch (Exception e) {
            ZenvazaEconomyMod.LOGGER.warn(ZenvazaEconomyMod.actionLog("FTBRANKS_SUGGESTIONS_LOAD",
                    admin.getName().getString(), path.toString(), "-", "FAILED", "reason=" + "file_read_failed:" + e.getClass().getSimpleName()));
            return List.of();
        }
    }

    /**
     * Lê presets (.nbt, .snbt, .json) disponíveis no mundo para sugestões no painel de ações.
     */
    private static List<String> readNpcSuggestions(ServerPlayer admin) {
        // LinkedHashSet keeps walk order and drops ids that become equal after lowercasing.
        LinkedHashSet<String> suggestions = new LinkedHashSet<>();
        try {
            Path presetRoot = admin.server.getWorldPath(LevelResource.ROOT).resolve("easy_npc/preset");
            if (!Files.exists(presetRoot)) {
                return List.of();
            }

            // try-with-resources closes the stream that Files.walk keeps open on the directory
            // tree.
            try (Stream<Path> files = Files.walk(presetRoot)) {
                files.filter(Files::isRegularFile)
                        .filter(path -> {
                            String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                            return name.endsWith(".nbt") || name.endsWith(".snbt") || name.endsWith(".json");
                        })
                        .forEach(path -> collectNpcSuggestionsFromFile(presetRoot, path, suggestions));
            }
        } catch (Exception e) {
            ZenvazaEconomyMod.LOGGER.warn(ZenvazaEconomyMod.actionLog("EASYNPC_SUGGESTIONS_LOAD",
                    admin.getName().getString(), "easy_npc/preset", "-", "FAILED", e.getMessage()), e);
        }
        return new ArrayList<>(suggestions);
    }

    private static void collectNpcSuggestionsFromFile(Path presetRoot, Path path, Set<String> suggestions) {
        try {
            // Relative path with backslashes turned into slashes, then lowercased. For example,
            // "humanoid\Guard.npc.nbt" becomes "easy_npc:preset/humanoid/guard.npc.nbt", the same
            // id on every OS.
            suggestions.add(("easy_npc:preset/" + presetRoot.relativize(path).toString().replace('\\', '/'))
                    .toLowerCase(Locale.ROOT));
        } catch (Exception e) {
            ZenvazaEconomyMod.LOGGER.debug("Could not build NPC preset identifier for {}", path, e);
        }
    }

    /**
     * The result depends on the template. A spawn template keeps the raw id, which is later parsed
     * as a UUID. Import templates turn bare names into humanoid presets, so "Guard" becomes
     * "easy_npc:preset/humanoid/guard.npc.nbt". Null or blank input gives "", which the caller
     * rejects.
     */
    private static String normalizeNpcPresetIdentifier(String template, String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }

        String normalized = raw.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
        // Spawn templates skip all prefixing and extension handling because the id must stay a
        // parseable UUID at the lookup further down.
        if (template != null && template.trim().startsWith("easy_npc spawn")) {
            return normalized;
        }
        if (template.contains("preset import world")
                || template.contains("preset import_with_owner world")
                || template.contains("preset import_new world")) {
            if (normalized.startsWith("easy_npc:preset/")) {
                return appendNpcExtensionIfMissing(normalized);
            }
            // "preset/villager/x" becomes "easy_npc:preset/villager/x.npc.nbt". A value with a
            // namespace other than easy_npc falls to the humanoid branch below and gets prefixed
            // again.
            if (normalized.startsWith("preset/")) {
                return "easy_npc:" + appendNpcExtensionIfMissing(normalized);
            }
            if (!normalized.contains("/")) {
                normalized = "humanoid/" + normalized;
            }
            return "easy_npc:preset/" + appendNpcExtensionIfMissing(normalized);
        }

        // Outside import templates, any value containing a namespace separator is returned
        // unchanged, without an extension.
        if (normalized.contains(":")) {
            return normalized;
        }
        if (normalized.startsWith("preset/")) {
            return "easy_npc:" + appendNpcExtensionIfMissing(normalized);
        }
        if (normalized.startsWith("humanoid/")) {
            return "easy_npc:preset/" + appendNpcExtensionIfMissing(normalized);
        }
        return "easy_npc:preset/humanoid/" + appendNpcExtensionIfMissing(normalized);
    }

    private static String appendNpcExtensionIfMissing(String value) {
        // The plain ".nbt", ".snbt" and ".json" tests already cover the ".npc.*" forms. Any other
        // value gets ".npc.nbt", so "guard" becomes "guard.npc.nbt" and "guard.json" stays as it
        // is.
        if (value.endsWith(".npc.nbt") || value.endsWith(".nbt")
                || value.endsWith(".npc.snbt") || value.endsWith(".snbt")
                || value.endsWith(".npc.json") || value.endsWith(".json")) {
            return value;
        }
        return value + ".npc.nbt";
    }

    private static ShopEntry findShopEntryByName(String name) {
        for (ShopEntry entry : ShopConfig.getEntries()) {
            // Matching ignores case, entries with a null name are skipped, and the first match
            // wins when names repeat.
            if (entry.name != null && entry.name.equalsIgnoreCase(name)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Adiciona ou remove moedas da carteira de um jogador por nome.
     * Usado tanto pelo próprio admin (ações 2/3) quanto por terceiros (ações 4/5).
     */
    private static void modifyBalance(ServerPlayer admin, String targetName, int amount, boolean add) {
        // A blank target is rejected before lookup. The amount itself is passed through as given.
        if (targetName == null || targetName.isBlank()) {
            admin.sendSystemMessage(Component.translatable("message.zenvaza_economy.admin.invalid_player"));
            ZenvazaEconomyMod.LOGGER.warn(ZenvazaEconomyMod.actionLog("BALANCE_MODIFY",
                    admin.getName().getString(), "-",
                    (add ? "+" : "-") + CurrencySettings.active().format(amount),
                    "FAILED", "invalid_target_name"));
            return;
        }

        ServerPlayer target = admin.server.getPlayerList().getPlayerByName(targetName);
        if (target == null) {
            admin.sendSystemMessage(Component.translatable("message.zenvaza_economy.admin.player_not_found", targetName));
            ZenvazaEconomyMod.LOGGER.warn(ZenvazaEconomyMod.actionLog("BALANCE_MODIFY",
                    admin.getName().getString(), targetName,
                    (add ? "+" : "-") + CurrencySettings.active().format(amount),
                    "FAILED", "player_not_found"));
            return;
        }

        PlayerBalance balance = target.getData(ModAttachments.BALANCE);
        if (add) {
            balance.addCoins(amount);
            admin.sendSystemMessage(Component.translatable("message.zenvaza_economy.admin.balance_added", amount, targetName));
            ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("BALANCE_MODIFY",
                    admin.getName().getString(), target.getName().getString(),
                    "+" + CurrencySettings.active().format(amount),
                    "SUCCESS", null));
        } else {
            balance.removeCoins(amount);
            admin.sendSystemMessage(Component.translatable("message.zenvaza_economy.admin.balance_removed", amount, targetName));
            ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("BALANCE_MODIFY",
                    admin.getName().getString(), target.getName().getString(),
                    "-" + CurrencySettings.active().format(amount),
                    "SUCCESS", null));
        }
        // The target's attachment is written and synced, which for actions 2 and 3 is the admin's
        // own.
        target.setData(ModAttachments.BALANCE, balance);
        syncBalance(target);
    }

    // ==================== COMPRA DE CHUNKS ====================

    /**
     * Jogador clicou "Comprar" em um pacote de chunks na aba Chunks da loja.
     * Valida tipo e depois delega ao FTB Chunks via comando configurável.
     *
     * Integração: o comando é executado como operador nível 4 via
     * CommandSourceStack com permissão elevada.
     */
    public static void handleChunkBuy(ChunkBuyPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;

        List<ShopEntry> entries = ShopConfig.getEntries();
        // The index comes from the client. Out-of-range values are dropped without a message or
        // log.
        if (payload.entryIndex() < 0 || payload.entryIndex() >= entries.size()) return;

        ShopEntry entry = entries.get(payload.entryIndex());
        // The generic shop route refuses CHUNK entries, and this route refuses everything else, so
        // each entry type has exactly one purchase path.
        if (entry.type != ShopEntry.Type.CHUNK) return; // tipo inesperado — ignora silenciosamente

        // A quantity of zero or below is clamped to 1, so a payload asking for 0 or -5 chunks buys
        // exactly one.
        int quantity = Math.max(1, payload.quantity());
        // Calcula o custo total usando long para detectar overflow antes de converter para int
        long totalCostLong = (long) entry.price * quantity;
        // Total cost is computed in long so the limit test sees the true product. For example,
        // price 50,000,000 × 50 chunks = 2,500,000,000, which is above Integer.MAX_VALUE
        // (2,147,483,647). In int arithmetic it would wrap to a negative cost.
        if (totalCostLong > Integer.MAX_VALUE) {
            player.sendSystemMessage(Component.translatable("message.zenvaza_economy.chunk.amount_too_high"));
            ZenvazaEconomyMod.LOGGER.warn(ZenvazaEconomyMod.actionLog("CHUNK_PURCHASE",
                    player.getName().getString(), player.getUUID().toString(), String.valueOf(totalCostLong),
                    "DENIED", "reason=price_overflow"));
            return;
        }
        int totalCost = (int) totalCostLong;
        //limite individual de chunks comprados por jogador
        //contador de chunks comprados via este mod é armazenado como attachment persistente
        PlayerChunkPurchaseData chunkData = player.getData(ModAttachments.CHUNK_PURCHASE_DATA);
        int modChunkLimit = PlayerChunkPurchaseData.getMaxPurchasableChunks();
        int modRemaining  = chunkData.getRemainingPurchasableChunks();
        // The mod's own per-player limit is checked before the FTB Chunks limit and before any
        // debit, so a denial here never touches the balance.
        if (quantity > modRemaining) {
            if (modRemaining <= 0) {
                player.sendSystemMessage(Component.translatable("message.zenvaza_economy.chunk.mod_limit_reached", modChunkLimit));
            } else {
                player.sendSystemMessage(Component.translatable("message.zenvaza_economy.chunk.remaining_mod", modRemaining, modChunkLimit));
            }
            ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("CHUNK_PURCHASE",
                    player.getName().getString(), player.getUUID().toString(), quantity + " chunks",
                    "DENIED", "remaining_mod_limit=" + modRemaining));
            return;
        }

        //limite max_claimed_chunks do FTB Chunks no mesmo mundo.
        int ftbMax     = readFTBChunksMax(player);
        // A result of -1 (file or key absent, or unreadable) or 0 skips the FTB Chunks check
        // entirely. Only a positive max_claimed_chunks is enforced.
        if (ftbMax > 0) {
            // estimateClaimedChunks returns 0 in every path, so this compares the requested
            // quantity alone against the max. For example, max 20 and quantity 21 is denied, with
            // remaining 20 in the message.
            int ftbCounted = estimateClaimedChunks(player);
            if (ftbCounted + quantity > ftbMax) {
                int remaining = ftbMax - ftbCounted;
                if (remaining <= 0) {
                    player.sendSystemMessage(Component.translatable("message.zenvaza_economy.chunk.ftb_limit_reached", ftbMax));
                } else {
                    player.sendSystemMessage(Component.translatable("message.zenvaza_economy.chunk.ftb_remaining", remaining, ftbMax));
                }
                return;
            }
        }

        // Verifica saldo antes de executar o comando
        PlayerBalance balance = player.getData(ModAttachments.BALANCE);
        // The debit happens only after both limit checks pass.
        if (!balance.removeCoins(totalCost)) {
            player.sendSystemMessage(Component.translatable("message.zenvaza_economy.chunk.insufficient_balance", totalCost));
            return;
        }
        // Confirma o débito e registra a compra antes de executar o comando de concessão.
        if (!chunkData.addPurchasedChunks(quantity)) {
            // O contador recusou a quantidade: reverte o débito de moedas.
            balance.addCoins(totalCost); // reverte o débito de moedas
            // When the counter refuses the quantity, the coins are added back and written and
            // synced before returning. The counter is left as it was.
            player.setData(ModAttachments.BALANCE, balance);
            syncBalance(player);
            player.sendSystemMessage(Component.translatable(
                    "message.zenvaza_economy.chunk.validation_failed", modChunkLimit));
            return;
        }
        // Balance and purchase counter are both written back before the grant command runs.
        player.setData(ModAttachments.BALANCE, balance);
        player.setData(ModAttachments.CHUNK_PURCHASE_DATA, chunkData);

        // Executa o comando de concessão como operador nível 4
        String playerName = player.getName().getString();
        // Only {player} and {count} are substituted in the chunk command template.
        String cmd = ModConfig.CHUNK_COMMAND_TEMPLATE.get()
                .replace("{player}", playerName)
                .replace("{count}", String.valueOf(quantity));

        // An empty template skips the command. The debit and the chunk counter stay recorded
        // either way.
        if (!cmd.isEmpty()) {
            // This uses the server's own command source raised to permission 4, so the grant runs
            // whatever the buyer's op level is. Its output is suppressed.
            CommandSourceStack opSource = player.server
                    .createCommandSourceStack()
                    .withPermission(4)
                    .withSuppressedOutput();
            player.server.getCommands().performPrefixedCommand(opSource, cmd);
        }

        int modRemainingAfter = chunkData.getRemainingPurchasableChunks();
        player.sendSystemMessage(Component.translatable(
                "message.zenvaza_economy.chunk.success",
                quantity,
                totalCost,
                modRemainingAfter,
                modChunkLimit));

        syncBalance(player);
        ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("CHUNK_PURCHASE",
                player.getName().getString(), player.getUUID().toString(),
                CurrencySettings.active().format(totalCost), "SUCCESS",
                "chunks=" + quantity + ",remaining_mod_limit=" + modRemainingAfter));
    }

    /** Lê max_claimed_chunks do arquivo serverconfig/ftbchunks-world.snbt deste mundo; -1 se ausente. */
    private static int readFTBChunksMax(ServerPlayer player) {
        try {
            Path cfgPath = player.server.getWorldPath(LevelResource.ROOT)
                    .resolve("serverconfig/ftbchunks-world.snbt");
            if (!Files.exists(cfgPath)) return -1;
            String content = Files.readString(cfgPath);
            // Only the first "max_claimed_chunks:" followed by digits is taken. A digit run too
            // long for int makes parseInt throw, which is caught and yields -1.
            Matcher m = Pattern.compile("max_claimed_chunks:\\s*(\\d+)").matcher(content);
            if (m.find()) return Integer.parseInt(m.group(1));
        } catch (Exception e) {
            ZenvazaEconomyMod.LOGGER.error(ZenvazaEconomyMod.actionLog("FTBCHUNKS_MAX_READ",
                    player.getName().getString(), "ftbchunks-world.snbt", "-", "FAILED", e.getMessage()), e);
        }
        return -1;
    }

    /** Estimativa dos chunks já reivindicados pelo jogador; por enquanto sempre retorna 0. */
    private static int estimateClaimedChunks(ServerPlayer player) {
        try {
            Path worldRoot = player.server.getWorldPath(LevelResource.ROOT);
            Path chunkFile = worldRoot.resolve("ftbchunks/chunks/" + player.getUUID() + ".snbt");
            if (Files.exists(chunkFile)) return 0; // a contagem dos claims ainda não é lida do arquivo
        } catch (Exception ignored) {}
        return 0;
    }

    // ==================== EXECUÇÃO DE ENTRADAS ====================

    /**
     * Executa o conteúdo de uma entrada da loja para um jogador.
     * Retorna true se a execução foi bem-sucedida, false para rollback.
     *
     * Tipos suportados:
     *   ITEM    — entrega o ItemStack real via player.addItem()
     *   COMMAND — executa um comando como server console
     *   RANK    — aplica o rank via FTB Ranks
     *   CHUNK   — tem fluxo próprio (retorna false)
     *   NPC     — importa o NPC do Easy NPC comprado
     */
    public static boolean executeShopEntry(ServerPlayer player, ShopEntry entry, boolean renewable) {
        switch (entry.type) {
            case ITEM -> {
                // A missing or empty stack fails delivery, which triggers the caller's refund.
                if (entry.stack == null || entry.stack.isEmpty()) return false;
                // A copy is marked and given, so the configured stack is never changed or handed
                // out itself.
                ItemStack delivered = entry.stack.copy();
                // Marca o item como comprado por este jogador.
                PurchasedItemProtection.mark(delivered, player.getUUID());
                // Tenta adicionar ao inventário; se cheio, derruba no chão
                if (!player.addItem(delivered)) {
                    // A full inventory drops the item at the player. Delivery still counts as
                    // success.
                    player.drop(delivered, false);
                }
                return true;
            }
            case COMMAND -> {
                // A null or blank command fails before anything runs. Only {player} is
                // substituted.
                String cmd = entry.command == null ? "" : entry.command.replace("{player}", player.getName().getString()).trim();
                if (cmd.isEmpty()) return false;
                try {
                    CommandSourceStack source = player.server.createCommandSourceStack()
                            .withLevel(player.serverLevel())
                            .withPosition(player.position())
                            .withPermission(4)
                            .withSuppressedOutput();
                    player.server.getCommands().performPrefixedCommand(source, cmd);
                    ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("SHOP_ACTION_EXECUTE",
                            player.getName().getString(), "COMMAND", cmd, "SUCCESS", null));
                    return true;
                } catch (Exception e) {
                    ZenvazaEconomyMod.LOGGER.error(ZenvazaEconomyMod.actionLog("SHOP_ACTION_EXECUTE",
                            player.getName().getString(), "COMMAND", cmd, "FAILED", e.getMessage()), e);
                    return false;
                }
            }
            case RANK -> {
                boolean success = FtbRanksIntegration.addRank(player, entry.rank);
                if (!success) {
                    player.sendSystemMessage(Component.translatable(
                            "message.zenvaza_economy.shop.rank_apply_failed", entry.rank));
                    ZenvazaEconomyMod.LOGGER.warn(ZenvazaEconomyMod.actionLog("SHOP_ACTION_EXECUTE",
                            player.getName().getString(), "RANK", entry.rank, "FAILED", "ftbranks_api_add_failed"));
                    return false;
                }
                // Registra assinatura temporária se a entrada declarou duração via rankDurationDays.
                if (entry.rankDurationDays > 0) {
                    RankSubscriptionManager.registerPurchase(
                            player,
                            entry,
                            renewable && entry.rankRenewableAllowed);
                }
                ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("SHOP_ACTION_EXECUTE",
                        player.getName().getString(), "RANK", entry.rank, "SUCCESS", "api=ftbranks_direct"));
                return true;
            }
            case CHUNK -> {
                // Compras de chunk têm seu próprio fluxo via handleChunkBuy.
                // Esta seção não deve ser chamada para CHUNK — retorna false defensivamente.
                return false;
            }
            case NPC -> {
                return executeNpcPurchase(player, entry);
            }
            default -> { return false; }
        }
    }

    /**
     * Importa o preset de NPC do Easy NPC comprado na posição do jogador,
     * pela API quando possível e, senão, pelo comando configurado.
     */
    private static boolean executeNpcPurchase(ServerPlayer player, ShopEntry entry) {
        // The default template applies when the config value cannot be read.
        String template = ModConfig.safeGet(
                ModConfig.NPC_COMMAND_TEMPLATE,
                "easy_npc preset import_with_owner world {npc_id} {player} {position}"
        ).trim();

        // Normalizes the preset id for the configured template.
        String npcId = normalizeNpcPresetIdentifier(template, entry.npcId);
        if (npcId.isBlank()) {
            ZenvazaEconomyMod.LOGGER.error(ZenvazaEconomyMod.actionLog("NPC_SPAWN",
                    player.getName().getString(), String.valueOf(entry.npcId), "-", "FAILED", "reason=empty_preset_id"));
            return false;
        }

        // The random UUID is handed to the import so the created entity can be found again by that
        // id.
        UUID purchaseUuid = UUID.randomUUID();
        Vec3 playerPos = player.position();

        // When the template names a preset type, the Easy NPC API is tried first. SUCCESS and
        // FAILED both end here. Any other result falls through to the command path below.
        String easyNpcType = extractEasyNpcPresetType(template);
        if (easyNpcType != null) {
            ResourceLocation presetId = ResourceLocation.tryParse(npcId);
            if (presetId == null) {
                ZenvazaEconomyMod.LOGGER.error(ZenvazaEconomyMod.actionLog("NPC_SPAWN",
                        player.getName().getString(), npcId, purchaseUuid.toString(), "FAILED", "reason=invalid_preset_resource_location"));
                return false;
            }

            EasyNpcIntegration.OperationResult importResult = EasyNpcIntegration.importPreset(
                    player, easyNpcType, presetId, playerPos, purchaseUuid);
            if (importResult == EasyNpcIntegration.OperationResult.SUCCESS) {
                Entity importedNpc = player.serverLevel().getEntity(purchaseUuid);
                if (importedNpc != null && EasyNpcIntegration.isEasyNpc(importedNpc)
                        && configurePurchasedNpc(player, importedNpc)) {
                    ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("NPC_SPAWN",
                            player.getName().getString(), npcId, purchaseUuid.toString(), "SUCCESS", "api=easy_npc_direct"));
                    return true;
                }
                // An imported NPC that is missing, not an Easy NPC or not configurable is removed,
                // so a refunded purchase leaves no stray entity.
                if (importedNpc != null) importedNpc.discard();
                ZenvazaEconomyMod.LOGGER.error(ZenvazaEconomyMod.actionLog("NPC_SPAWN",
                        player.getName().getString(), npcId, purchaseUuid.toString(), "FAILED",
                        "reason=post_import_configuration_failed"));
                return false;
            }
            if (importResult == EasyNpcIntegration.OperationResult.FAILED) {
                ZenvazaEconomyMod.LOGGER.error(ZenvazaEconomyMod.actionLog("NPC_SPAWN",
                        player.getName().getString(), npcId, purchaseUuid.toString(), "FAILED", "reason=easy_npc_import_failed"));
                return false;
            }
        }

        // Locale.US forces a dot as the decimal separator. For example, x = 10.5 prints as "10.50"
        // rather than "10,50", which would split into extra command arguments.
        String formattedPos = String.format(Locale.US, "%.2f %.2f %.2f", playerPos.x, playerPos.y, playerPos.z);
        String cmd;
        // With a recognised preset type, the fallback command is rebuilt as a plain import
        // carrying purchaseUuid. The template's other placeholders are not used, and ownership is
        // set afterwards by configurePurchasedNpc.
        if (easyNpcType != null) {
            cmd = "easy_npc preset import " + easyNpcType.toLowerCase(Locale.ROOT)
                    + " " + npcId + " " + formattedPos + " " + purchaseUuid;
        } else
        {
            // Whitespace runs are collapsed after substitution, so a placeholder that expands to
            // nothing leaves single spaces only.
            cmd = template
                    .replace("{player}", player.getName().getString())
                    .replace("{uuid}", purchaseUuid.toString())
                    .replace("{npc_id}", npcId)
                    .replace("{position}", formattedPos)
                    .replaceAll("\\s+", " ")
                    .trim();
        }
        if (cmd.isEmpty()) return false;

        if (!runEasyNpcCommand(player, cmd, playerPos)) {
            ZenvazaEconomyMod.LOGGER.error(ZenvazaEconomyMod.actionLog("NPC_SPAWN",
                    player.getName().getString(), npcId, purchaseUuid.toString(), "FAILED", "reason=command_failed"));
            return false;
        }

        // With an "easy_npc spawn" template the npcId is the UUID of the spawned entity;
        // otherwise the entity is looked up by purchaseUuid.
        UUID spawnedUuid = purchaseUuid;
        if (template.trim().startsWith("easy_npc spawn")) {
            try {
                // For example, a spawn template with npcId "guard" fails here after the command
                // has already been executed.
                spawnedUuid = UUID.fromString(entry.npcId.trim());
            } catch (Exception ignored) {
                ZenvazaEconomyMod.LOGGER.error(ZenvazaEconomyMod.actionLog("NPC_SPAWN",
                        player.getName().getString(), String.valueOf(entry.npcId), "-", "FAILED",
                        "reason=spawn_template_requires_uuid"));
                return false;
            }
        }
        Entity npc = player.serverLevel().getEntity(spawnedUuid);
        if (npc != null && EasyNpcIntegration.isEasyNpc(npc)
                && configurePurchasedNpc(player, npc)) {
            ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("NPC_SPAWN",
                    player.getName().getString(), npcId, spawnedUuid.toString(), "SUCCESS", "api=command_fallback"));
            return true;
        }
        // Only an entity created under purchaseUuid is discarded. With a spawn template, the
        // entity named by npcId is left in place.
        if (npc != null && spawnedUuid.equals(purchaseUuid)) {
            npc.discard();
        }
        ZenvazaEconomyMod.LOGGER.error(ZenvazaEconomyMod.actionLog("NPC_SPAWN",
                player.getName().getString(), npcId, spawnedUuid.toString(), "FAILED",
                "reason=spawned_entity_not_found_or_not_configured"));
        return false;
    }

    private static boolean configurePurchasedNpc(ServerPlayer player, Entity npc) {
        // Tenta primeiro a API do Easy NPC; o comando é o fallback.
        boolean ownerBound = EasyNpcIntegration.assignOwner(npc, player) == EasyNpcIntegration.OperationResult.SUCCESS;
        // The command fallback counts as bound when the follow-up ownership check cannot tell
        // (empty Optional). An explicit false from that check fails the step.
        if (!ownerBound) {
            String ownerCmd = "easy_npc owner set " + npc.getUUID() + " " + player.getName().getString();
            ownerBound = runEasyNpcCommand(player, ownerCmd, npc.position())
                    && EasyNpcIntegration.isOwnedBy(npc, player).orElse(true);
        }
        // A failed owner binding stops here, so follow-owner is never set on an NPC the buyer does
        // not own.
        if (!ownerBound) return false;

        boolean followConfigured = EasyNpcIntegration.setFollowOwner(npc, true) == EasyNpcIntegration.OperationResult.SUCCESS;
        if (!followConfigured) {
            String followCmd = "easy_npc objective " + npc.getUUID() + " set follow owner";
            followConfigured = runEasyNpcCommand(player, followCmd, npc.position())
                    && EasyNpcIntegration.isFollowingOwner(npc).orElse(true);
        }
        if (followConfigured) {
            // The tag is added only when following was configured. Owner bound but follow failed
            // still returns false, so the purchase is refunded.
            npc.addTag("zenvaza_follow_enabled");
        }
        return followConfigured;
    }

    /**
     * Only a thrown exception counts as failure. The command's own result is not inspected.
     */
    private static boolean runEasyNpcCommand(ServerPlayer player, String command, Vec3 position) {
        try {
            CommandSourceStack source = player.server.createCommandSourceStack()
                    .withLevel(player.serverLevel())
                    .withPosition(position)
                    .withPermission(4)
                    .withSuppressedOutput();
            player.server.getCommands().performPrefixedCommand(source, command);
            return true;
        } catch (Exception e) {
            ZenvazaEconomyMod.LOGGER.error("Easy NPC command failed: {}", command, e);
            return false;
        }
    }

    private static String extractEasyNpcPresetType(String template) {
        if (template == null) return null;
        // This accepts an optional leading slash and import, import_with_owner or import_new,
        // followed by one of four preset types, case-insensitively. The default template "easy_npc
        // preset import_with_owner world ..." yields "WORLD". Any other template yields null and
        // goes straight to the command path.
        Matcher matcher = Pattern.compile(
                "(?:^|\\s)/?easy_npc\\s+preset\\s+import(?:_with_owner|_new)?\\s+(custom|data|default|world)(?:\\s|$)",
                Pattern.CASE_INSENSITIVE).matcher(template.trim());
        return matcher.find() ? matcher.group(1).toUpperCase(Locale.ROOT) : null;
    }
}
