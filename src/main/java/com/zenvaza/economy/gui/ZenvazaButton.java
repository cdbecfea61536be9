/*
 * Draws a flat button whose border and fill colors come from a Variant fixed at construction, in
 * place of the vanilla look. renderWidget picks the variant colors, swaps them for fixed gray
 * tones when inactive or lightens them on hover or focus, then paints a shadow, border, inner fill
 * and centered label in that order. The shadow sits 1 px right and 2 px down so it shows below and
 * right of the border, and the fill is inset 1 px to leave a one-pixel outline.
 */
package com.zenvaza.economy.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * ══════════════════════════════════════════════════════════════════
 * ZENVAZA ECONOMY — Custom Button Widget
 * ══════════════════════════════════════════════════════════════════
 *
 * Bouton stylisé avec variantes de couleur et effets hover
 */
public class ZenvazaButton extends Button {

    public enum Variant {
        PRIMARY,
        ACCENT,
        SUCCESS,
        DANGER,
        GHOST
    }

    /**
     * Set once in the constructor and read only by renderWidget.
     */
    private final Variant variant;

    public ZenvazaButton(int x, int y, int w, int h, Component text,
                         net.minecraft.client.gui.components.Button.OnPress onPress,
                         Variant variant) {
        super(x, y, w, h, text, onPress, DEFAULT_NARRATION);
        this.variant = variant;
    }

    public static ZenvazaButton of(int x, int y, int w, int h, Component text,
                                   net.minecraft.client.gui.components.Button.OnPress onPress,
                                   Variant variant) {
        return new ZenvazaButton(x, y, w, h, text, onPress, variant);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Déterminer les couleurs selon la variante
        int bgColor, borderColor;

        switch (variant) {
            case PRIMARY -> {
                borderColor = ZenvazaUi.PANEL_BORDER;
                bgColor     = 0xFF202A36;
            }
            case ACCENT -> {
                borderColor = ZenvazaUi.PANEL_BORDER;
                bgColor     = 0xFF263445;
            }
            case SUCCESS -> {
                borderColor = ZenvazaUi.PANEL_BORDER;
                bgColor     = 0xFF263445;
            }
            case DANGER -> {
                borderColor = ZenvazaUi.PANEL_BORDER_RED;
                bgColor     = 0xFF39262B;
            }
            case GHOST -> {
                borderColor = ZenvazaUi.BORDER_SUBTLE;
                bgColor     = ZenvazaUi.PANEL_BG;
            }
            default -> throw new MatchException(null, null);
        }

        // État désactivé / effet hover
        if (!this.active) {
            // An inactive button ignores its variant entirely, so all five variants look the same
            // when disabled.
            borderColor = 0xFF303945;
            bgColor = 0xFF181D24;
        } else if (this.isHoveredOrFocused()) {
            // Hover or keyboard focus lightens the border by 18 and the fill by 10 per channel, so
            // the outline changes more than the body.
            borderColor = ZenvazaButton.lighten(borderColor, 18);
            bgColor     = ZenvazaButton.lighten(bgColor, 10);
        }

        // Ombre
        g.fill(getX() + 1, getY() + 2, getX() + width + 1, getY() + height + 1, 0x55000000);

        // Bordure
        g.fill(getX(), getY(), getX() + width, getY() + height, borderColor);

        // Fond intérieur
        g.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, bgColor);

        // Texte
        int textColorFinal = this.active ? ZenvazaUi.TEXT_PRIMARY : ZenvazaUi.TEXT_MUTED;
        // The label is centered for an 8 px text height, so an 18 px button draws it at y + 5;
        // inactive buttons use the muted text color.
        g.drawCenteredString(
            Minecraft.getInstance().font,
            this.getMessage(),
            getX() + width / 2,
            getY() + (height - 8) / 2,
            textColorFinal
        );
    }

    /**
     * Adds amount to each of red, green and blue, capping each at 255, and keeps alpha; lightening
     * 0xFF202A36 by 10 gives 0xFF2A3440.
     */
    private static int lighten(int color, int amount) {
        int a = (color >>> 24) & 0xFF;
        int r = Math.min(255, (color >>> 16 & 0xFF) + amount);
        int gv = Math.min(255, (color >>> 8  & 0xFF) + amount);
        int b = Math.min(255, (color        & 0xFF) + amount);
        return (a << 24) | (r << 16) | (gv << 8) | b;
    }
}
