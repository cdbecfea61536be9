/*
 * Holds the ARGB palette and static drawing helpers shared by the mod's screens; panels, cards,
 * slots, chips and metrics are layered solid rectangles drawn with GuiGraphics.fill. drawPanel
 * reduces any border color it receives to one of two accents, red for reddish colors and the
 * standard border otherwise, and cards and metrics pass through that rule. drawBackdrop also stops
 * the game renderer's active post effect through reflection on each call.
 * captureAndDisableMenuBlur and restoreMenuBlur work as a pair through reflection: the first
 * zeroes the menu blur option and returns what the second needs to put the old value back, and
 * both swallow any failure.
 */
package com.zenvaza.economy.gui;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;

public final class ZenvazaUi {
    /**
     * Colors are ARGB ints with full alpha in the top byte, the form GuiGraphics.fill and
     * drawString take.
     */
    public static final int SCREEN_BG = 0xFF0D1117;
    public static final int SCREEN_TOP_BAND = 0xFF111821;
    public static final int SCREEN_BOTTOM_BAND = 0xFF0B0F14;
    public static final int PANEL_BG = 0xFF151B23;
    public static final int PANEL_BG_ALT = 0xFF181F29;
    public static final int CARD_BG = 0xFF1A212B;
    public static final int CARD_BG_SOFT = 0xFF171D25;
    public static final int INSET_BG = 0xFF0F141B;
    public static final int PANEL_BORDER = 0xFF526B86;
    public static final int PANEL_BORDER_GOLD = 0xFF526B86;
    public static final int PANEL_BORDER_RED = 0xFF9A5F66;
    public static final int PANEL_BORDER_BLUE = 0xFF526B86;
    public static final int PANEL_BORDER_GREEN = 0xFF526B86;
    public static final int BORDER_SUBTLE = 0xFF2A3441;
    public static final int CHIP_BG = 0xFF263241;
    public static final int TEXT_PRIMARY = 0xFFE5EAF0;
    public static final int TEXT_MUTED = 0xFF929EAC;
    public static final int TEXT_SUCCESS = 0xFFB8C8D8;
    public static final int TEXT_WARNING = 0xFFC7D4E2;
    public static final int TEXT_DANGER = 0xFFD58B91;
    public static final int TEXT_GOLD = 0xFFE3BC63;
    public static final int TAG_PACK = 0xFFB49352;
    public static final int TAG_ITEM = 0xFF5E83A8;
    public static final int TAG_COMMAND = 0xFF7E70A5;
    public static final int TAG_RANK = 0xFF5F8B72;
    public static final int TAG_CHUNK = 0xFFA87850;
    public static final int TAG_NPC = 0xFF946A84;
    public static final int TAG_PRICE = 0xFF60778F;
    public static final int TAG_ACTIVE = 0xFF5F8B72;
    public static final int TAG_INACTIVE = 0xFF9A5F66;
    private ZenvazaUi() {}

    public static void drawBackdrop(GuiGraphics g, int width, int height) {
        // Runs on every backdrop draw, which the screens here do at the start of render, so the
        // effect is stopped each frame.
        disableKnownBlur(Minecraft.getInstance());
        g.fill(0, 0, width, height, SCREEN_BG);
        // The top band covers rows 0 to 25, a one-pixel line follows at row 26, and the last 14
        // rows form the bottom band.
        g.fill(0, 0, width, 26, SCREEN_TOP_BAND);
        g.fill(0, 26, width, 27, 0xFF202A36);
        g.fill(0, height - 14, width, height, SCREEN_BOTTOM_BAND);
        // The inset strip runs from row 27 to row 52, cut short so it never reaches into the
        // bottom band on short windows.
        g.fill(0, 27, width, Math.min(height - 14, 52), INSET_BG);
        // The extra strip above the bottom band is only drawn on windows taller than 120 pixels.
        if (height > 120) {
            g.fill(0, height - 46, width, height - 14, 0xFF0C1016);
        }
    }

    // Sets the menu background blur option to zero via reflection; returns { option, previousValue } or null.
    public static Object[] captureAndDisableMenuBlur(Minecraft minecraft) {
        if (minecraft == null) {
            return null;
        }
        try {
            Options options = minecraft.options;
            if (options == null) {
                return null;
            }
            // getMethod only finds public methods; if the accessor is missing, the exception lands
            // in the catch and null is returned.
            var optionMethod = options.getClass().getMethod("menuBackgroundBlurriness");
            Object option = optionMethod.invoke(options);
            if (option == null) {
                return null;
            }
            var getMethod = option.getClass().getMethod("get");
            // The old value is read before the new one is written so it can be handed back for
            // restoreMenuBlur.
            Object previous = getMethod.invoke(option);
            var setMethod = findSingleArgMethod(option.getClass(), "set");
            if (setMethod == null) {
                return null;
            }
            // The zero is built to match the setter's parameter type or the old value's type,
            // since a boxed value of the wrong type would make invoke fail.
            Object zero = zeroLike(previous, setMethod.getParameterTypes()[0]);
            setMethod.invoke(option, zero);
            // Callers pass element 0 and element 1 back into restoreMenuBlur; a null result leaves
            // nothing to restore.
            return new Object[] { option, previous };
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static void restoreMenuBlur(Object option, Object previous) {
        // A null option, as a failed capture yields, makes this a no-op.
        if (option == null) {
            return;
        }
        try {
            var setMethod = findSingleArgMethod(option.getClass(), "set");
            if (setMethod != null) {
                setMethod.invoke(option, previous);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the first public method with that name and one parameter in getMethods order, which
     * Java does not specify, or null when none exists.
     */
    private static java.lang.reflect.Method findSingleArgMethod(Class<?> type, String name) {
        for (var method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 1) {
                return method;
            }
        }
        return null;
    }

    /**
     * Checks run in the order int, double, float, long, short, byte, matching either the old value
     * or the parameter type; a parameter of type Object with an old Double value yields 0.0D, and
     * anything unmatched falls back to Integer 0.
     */
    private static Object zeroLike(Object previous, Class<?> parameterType) {
        if (previous instanceof Integer || parameterType == int.class || parameterType == Integer.class) {
            return 0;
        }
        if (previous instanceof Double || parameterType == double.class || parameterType == Double.class) {
            return 0.0D;
        }
        if (previous instanceof Float || parameterType == float.class || parameterType == Float.class) {
            return 0.0F;
        }
        if (previous instanceof Long || parameterType == long.class || parameterType == Long.class) {
            return 0L;
        }
        if (previous instanceof Short || parameterType == short.class || parameterType == Short.class) {
            return (short) 0;
        }
        if (previous instanceof Byte || parameterType == byte.class || parameterType == Byte.class) {
            return (byte) 0;
        }
        return 0;
    }

    // Tries both known method names for shutting down the active post effect.
    private static void disableKnownBlur(Minecraft minecraft) {
        if (minecraft == null || minecraft.gameRenderer == null) {
            return;
        }
        GameRenderer renderer = minecraft.gameRenderer;
        try {
            // After a successful call the second name is not tried.
            var shutdownEffect = renderer.getClass().getMethod("shutdownEffect");
            shutdownEffect.invoke(renderer);
            return;
        } catch (Throwable ignored) {
        }
        try {
            var shutdownShader = renderer.getClass().getMethod("shutdownShader");
            shutdownShader.invoke(renderer);
        } catch (Throwable ignored) {
        }
    }

    public static void drawPanel(GuiGraphics g, int x, int y, int width, int height, int borderColor, int bgColor) {
        int realBorder = normalizeAccent(borderColor);
        // A translucent black shadow offset right and down goes first, then a subtle one-pixel
        // frame, the background inside it, and a one-pixel accent line along the top inner edge.
        g.fill(x + 1, y + 2, x + width + 2, y + height + 2, 0x66000000);
        g.fill(x, y, x + width, y + height, BORDER_SUBTLE);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, bgColor);
        g.fill(x + 1, y + 1, x + width - 1, y + 2, realBorder);
    }

    public static void drawCard(GuiGraphics g, int x, int y, int width, int height, int borderColor) {
        drawPanel(g, x, y, width, height, borderColor, CARD_BG);
    }

    public static void drawSoftCard(GuiGraphics g, int x, int y, int width, int height) {
        drawPanel(g, x, y, width, height, PANEL_BORDER, CARD_BG_SOFT);
    }

    public static void drawInset(GuiGraphics g, int x, int y, int width, int height) {
        drawPanel(g, x, y, width, height, PANEL_BORDER, INSET_BG);
    }

    public static void drawDivider(GuiGraphics g, int x, int y, int width, int color) {
        g.fill(x, y, x + width, y + 1, color);
    }

    public static void drawSlot(GuiGraphics g, int x, int y, boolean special) {
        int border = special ? PANEL_BORDER_GOLD : BORDER_SUBTLE;
        int bg = special ? PANEL_BG_ALT : INSET_BG;
        // An 18 by 18 interior inside a one-pixel frame, 20 by 20 in all, so an item drawn at x +
        // 1, y + 1 is centred.
        g.fill(x - 1, y - 1, x + 19, y + 19, border);
        g.fill(x, y, x + 18, y + 18, bg);
    }

    public static void drawSectionTitle(GuiGraphics g, Font font, Component title, Component subtitle, int x, int y) {
        g.drawString(font, title, x, y, TEXT_PRIMARY);
        // Without a subtitle only the title line is drawn; the subtitle goes 12 pixels below it.
        if (subtitle != null) {
            g.drawString(font, subtitle, x, y + 12, TEXT_MUTED);
        }
    }

    public static int drawChip(GuiGraphics g, Font font, String text, int x, int y, int color) {
        // Six pixels of padding on each side; text 30 pixels wide gives a 42 pixel chip, and that
        // width is returned so callers can place the next chip.
        int width = font.width(text) + 12;
        // A color of 0 selects the default border accent.
        int accent = color == 0 ? PANEL_BORDER : color;
        // The fill is 38 percent accent blended into the card background, topped by a one-pixel
        // line of the full accent.
        g.fill(x, y, x + width, y + 13, mix(accent, CARD_BG, 38));
        g.fill(x, y, x + width, y + 1, accent);
        g.drawString(font, text, x + 6, y + 3, TEXT_PRIMARY);
        return width;
    }

    public static void drawMetric(GuiGraphics g, Font font, String value, String label, int x, int y, int width, int accent) {
        // Same as the full overload with the primary text color.
        drawMetric(g, font, value, label, x, y, width, accent, TEXT_PRIMARY);
    }

    public static void drawMetric(GuiGraphics g, Font font, String value, String label, int x, int y, int width, int accent, int textColor) {
        // Metric cards are 34 pixels tall, with the value 7 and the muted label 20 pixels below
        // the top.
        drawCard(g, x, y, width, 34, accent);
        g.drawString(font, value, x + 10, y + 7, textColor);
        g.drawString(font, label, x + 10, y + 20, TEXT_MUTED);
    }

    /**
     * Blends each RGB channel by integer percentage and forces full alpha, ignoring the inputs'
     * alpha; channel 200 from a and 100 from b at 38 percent gives (200*38 + 100*62)/100 = 138.
     */
    private static int mix(int a, int b, int percentA) {
        int percentB = 100 - percentA;
        int r = (((a >>> 16) & 0xFF) * percentA + ((b >>> 16) & 0xFF) * percentB) / 100;
        int g = (((a >>> 8) & 0xFF) * percentA + ((b >>> 8) & 0xFF) * percentB) / 100;
        int bl = ((a & 0xFF) * percentA + (b & 0xFF) * percentB) / 100;
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    private static int normalizeAccent(int color) {
        // Only two border colors come out, so any non-danger accent passed in is drawn as
        // PANEL_BORDER.
        return isDangerColor(color) ? PANEL_BORDER_RED : PANEL_BORDER;
    }

    private static boolean isDangerColor(int color) {
        // Besides these listed values, a color counts as danger when red exceeds both green and
        // blue by more than 45; red 200, green 100, blue 120 qualifies, while red 150, green 120
        // does not.
        if (color == PANEL_BORDER_RED || color == 0xFFE06B78 || color == 0xFFFF8E96) {
            return true;
        }
        int r = (color >>> 16) & 0xFF;
        int g = (color >>> 8) & 0xFF;
        int b = color & 0xFF;
        return r > g + 45 && r > b + 45;
    }
}
