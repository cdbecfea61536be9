/*
 * Handles the show, set and reset branches of the admin GUI title command. show only reads the
 * active branding and reports whether it differs from the default. set validates the greedy titre
 * argument and collapses its spaces before handing off, while reset passes an empty string. Both
 * go through apply, which writes the config value, swaps the active BrandingSettings, pushes it to
 * clients, logs the action and echoes the rendered result back to the sender.
 */
package com.zenvaza.economy.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.zenvaza.economy.ZenvazaEconomyMod;
import com.zenvaza.economy.config.BrandingSettings;
import com.zenvaza.economy.config.CurrencySettings;
import com.zenvaza.economy.config.ModConfig;
import com.zenvaza.economy.network.ServerPayloadHandler;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/**
 * Command handlers for `/ocsadmin gui title (show, set, reset)`. All three
 * outcomes (show current, apply new, restore default) echo the title as
 * rendered with the active currency settings.
 */
public final class GuiTitleCommand {

    private GuiTitleCommand() {}

    public static int show(CommandContext<CommandSourceStack> ctx) {
        // The preview is rendered against the active currency settings, the same way apply echoes
        // the result after a change.
        String preview = BrandingSettings.active().render(CurrencySettings.active());
        // isCustom only picks between the two translation keys; the preview argument passed is
        // identical in both cases.
        boolean isCustom = !BrandingSettings.active().isDefault();
        ctx.getSource().sendSuccess(() -> Component.translatable(
                isCustom ? "message.zenvaza_economy.admin.title_current" : "message.zenvaza_economy.admin.title_default",
                preview), false);
        return 1;
    }

    public static int set(CommandContext<CommandSourceStack> ctx) {
        String title = StringArgumentType.getString(ctx, "titre");
        // The check sees the text as typed, before spaces are collapsed; on failure the message
        // carries MAX_TITLE_LENGTH and 0 is returned without touching config or the active
        // branding.
        if (!BrandingSettings.isValidTitle(title)) {
            ctx.getSource().sendFailure(Component.translatable(
                    "message.zenvaza_economy.admin.title_invalid", BrandingSettings.MAX_TITLE_LENGTH));
            return 0;
        }
        return apply(ctx, BrandingSettings.collapseSpaces(title));
    }

    public static int reset(CommandContext<CommandSourceStack> ctx) {
        // The empty string is the reset marker that apply stores and uses to pick the reset
        // message.
        return apply(ctx, "");
    }

    /** Persists the title to TOML (an empty value restores the default), activates it
     *  and broadcasts the new branding to connected clients. */
    private static int apply(CommandContext<CommandSourceStack> ctx, String raw) {
        // A failed save is only logged: the new branding is still activated and broadcast below,
        // so it takes effect on the running server even when the file was not written.
        try {
            ModConfig.GUI_SHOP_TITLE.set(raw);
            ModConfig.GUI_SHOP_TITLE.save();
        } catch (RuntimeException e) {
            ZenvazaEconomyMod.LOGGER.warn("ZenvazaEconomy could not persist the shop title to zenvaza_economy.toml", e);
        }
        // The echo below reads BrandingSettings.active(), so activation has to happen before it.
        BrandingSettings.setActive(BrandingSettings.of(raw));

        ServerPayloadHandler.broadcastBranding(ctx.getSource().getServer());

        // Used only for the log entry, so that an empty title shows as <default> instead of a
        // blank field.
        String previewPlain = raw.isEmpty() ? "<default>" : raw;
        ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("GUI_TITLE_SET",
                ctx.getSource().getTextName(), "zenvaza_economy.toml", previewPlain, "SUCCESS", null));

        // The true flag also relays the confirmation to other operators; the reset or updated key
        // is chosen by the same empty check as the log line.
        ctx.getSource().sendSuccess(() -> Component.translatable(
                raw.isEmpty() ? "message.zenvaza_economy.admin.title_reset" : "message.zenvaza_economy.admin.title_updated",
                BrandingSettings.active().render(CurrencySettings.active())), true);
        return 1;
    }
}
