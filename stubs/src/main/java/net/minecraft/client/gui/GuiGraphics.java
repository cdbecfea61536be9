// Stand-in for Minecraft's GuiGraphics: records every text and item drawn and paints flat boxes into an image.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** Image pixels per GUI pixel. */
    public static final int SCALE = 2;
    private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10 * SCALE);

    /** One recorded text or item, at its GUI position after the pose transform. */
    public record Drawn(String text, int x, int y, int width, int height, boolean item) {}

    private final BufferedImage image;
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();
    public final List<Drawn> drawn = new ArrayList<>();
    /** Widgets turn this off while drawing themselves, so only the screen's own texts are listed. */
    public boolean recording = true;

    public GuiGraphics(int width, int height) {
        image = new BufferedImage(width * SCALE, height * SCALE, BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(AWT_FONT);
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
    }

    public BufferedImage image() { return image; }
    public PoseStack pose() { return pose; }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        int ax = pose.x(Math.min(x1, x2)), ay = pose.y(Math.min(y1, y2));
        int bx = pose.x(Math.max(x1, x2)), by = pose.y(Math.max(y1, y2));
        g.setColor(new Color(color, true));
        g.fillRect(ax * SCALE, ay * SCALE, (bx - ax) * SCALE, (by - ay) * SCALE);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        int px = pose.x(x), py = pose.y(y), w = font.width(text);
        if (recording) drawn.add(new Drawn(text, px, py, w, font.lineHeight, false));
        if ((color & 0xFC000000) == 0) color |= 0xFF000000; // text without alpha is drawn opaque
        paintText(text, px + 1, py + 1, (color & 0xFCFCFC) >> 2 | color & 0xFF000000); // shadow
        paintText(text, px, py, color);
        return x + w;
    }

    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text.getString(), x, y, color); }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        String plain = text.getString();
        drawString(font, plain, centerX - font.width(plain) / 2, y, color);
    }

    /** Items are a coloured 16 px square (scaled with the pose) marked with the start of their id. */
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        String id = String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        int px = pose.x(x), py = pose.y(y), size = Math.round(16 * pose.m[0]);
        if (recording) drawn.add(new Drawn(id, px, py, size, size, true));
        g.setColor(new Color(0xFF000000 | id.hashCode() & 0x7F7F7F | 0x404040, true));
        g.fillRect(px * SCALE, py * SCALE, size * SCALE, size * SCALE);
        String path = id.substring(id.indexOf(':') + 1);
        paintText(path.substring(0, Math.min(2, path.length())), px + 1, py + 4, 0xFFFFFFFF);
    }

    private void paintText(String text, int x, int y, int color) {
        g.setColor(new Color(color, true));
        try {
            g.drawString(text, x * SCALE, (y + 8) * SCALE);
        } catch (Throwable noFonts) { // machines without fonts get one box per glyph
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) != ' ') g.fillRect((x + i * Font.CHAR_WIDTH) * SCALE, (y + 1) * SCALE, 5 * SCALE, 7 * SCALE);
            }
        }
    }

    /** Stand-in for Minecraft's PoseStack, 2D only: a stack of scale-and-translate transforms. */
    public static final class PoseStack {
        private final Deque<float[]> saved = new ArrayDeque<>();
        private float[] m = {1, 1, 0, 0}; // scale x, scale y, translate x, translate y

        public void pushPose() { saved.push(m.clone()); }
        public void popPose() { m = saved.pop(); }
        public void scale(float x, float y, float z) { m[0] *= x; m[1] *= y; }
        int x(int x) { return Math.round(m[2] + m[0] * x); }
        int y(int y) { return Math.round(m[3] + m[1] * y); }
    }
}
