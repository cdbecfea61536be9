// Stand-in helper with no Minecraft counterpart: the host's screen console lines (screen, click, type, key, scroll, shot).
package net.minecraft.client.gui.screens;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphics.Drawn;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;

/**
 * Each console line is turned into calls on the open Screen: a click, key, character or scroll
 * goes through mouseClicked, keyPressed, charTyped or mouseScrolled, as real input would. The
 * screen and shot commands, and a click by label, first render the screen into a GuiGraphics and
 * read back its drawn texts and items. A click by label looks first for an exact match and then
 * for a partial one; in each round a widget's message wins over drawn text.
 */
public final class ScreenConsole {
    private static final Map<String, Integer> KEYS = Map.of("esc", 256, "enter", 257, "backspace", 259);

    private ScreenConsole() {}

    /**
     * Runs one console line against the open screen and returns the lines to print:
     * {@code screen}, {@code click N|X Y|LABEL}, {@code type N [TEXT]}, {@code key NAME},
     * {@code scroll up|down}, {@code shot FILE.png}.
     */
    public static List<String> run(Minecraft mc, String line) {
        String[] parts = line.strip().split(" ", 2);
        String arg = parts.length > 1 ? parts[1].strip() : "";
        Screen screen = mc.screen;
        if (screen == null) return List.of("[screen] no screen open");
        if (arg.isEmpty() && (parts[0].equals("click") || parts[0].equals("shot"))) return List.of("[" + parts[0] + "] needs an argument");
        List<String> out = new ArrayList<>();
        switch (parts[0]) {
            case "screen" -> out.addAll(describe(screen));
            case "click" -> out.add(click(screen, arg));
            case "type" -> out.add(type(screen, arg));
            case "key" -> {
                Integer code = KEYS.get(arg.toLowerCase());
                if (code == null) return List.of("[key] unknown key, use one of " + KEYS.keySet());
                out.add("[key] " + arg + (screen.keyPressed(code, 0, 0) ? "" : " (ignored)"));
            }
            case "scroll" -> {
                boolean up = arg.equals("up");
                if (!up && !arg.equals("down")) return List.of("[scroll] use: scroll up|down");
                out.add("[scroll] " + arg + (screen.mouseScrolled(screen.width / 2.0, screen.height / 2.0, 0, up ? 1 : -1) ? "" : " (ignored)"));
            }
            case "shot" -> out.add(shot(screen, new File(arg)));
            default -> { return List.of("[screen] unknown command " + parts[0]); }
        }
        return out;
    }

    /** "[screen] Title (Class)" for the open screen, or "[screen] closed". */
    public static String status(Minecraft mc) {
        Screen s = mc.screen;
        return s == null ? "[screen] closed" : "[screen] " + s.title.getString() + " (" + s.getClass().getSimpleName() + ")";
    }

    /** Draws the screen once (mouse outside it) and returns what was drawn. */
    public static GuiGraphics render(Screen screen) {
        GuiGraphics graphics = new GuiGraphics(screen.width, screen.height);
        screen.render(graphics, -1, -1, 0f);
        return graphics;
    }

    /** Title, every text and item drawn by the screen, then every widget numbered from 1. */
    public static List<String> describe(Screen screen) {
        List<Drawn> drawn = render(screen).drawn;
        List<String> out = new ArrayList<>();
        out.add("[screen] " + screen.title.getString() + " (" + screen.getClass().getSimpleName() + ", " + screen.width + "x" + screen.height + ")");
        for (Drawn d : drawn) out.add("  " + (d.item() ? "item " + d.text() : "text \"" + d.text() + "\"") + " @" + d.x() + "," + d.y());
        int n = 0;
        for (AbstractWidget w : screen.children()) {
            StringBuilder row = new StringBuilder("  #" + ++n + " " + w.describe());
            if (!w.active) row.append(" inactive");
            if (!w.visible) row.append(" hidden");
            if (w.isFocused()) row.append(" focused");
            if (w.getX() < 0 || w.getY() < 0 || w.getX() + w.getWidth() > screen.width || w.getY() + w.getHeight() > screen.height) row.append(" offscreen");
            row.append(" @").append(w.getX()).append(',').append(w.getY()).append(' ').append(w.getWidth()).append('x').append(w.getHeight());
            if (w.getMessage().getString().isBlank()) { // blank row buttons: show what is drawn on them
                for (Drawn d : drawn) if (w.isMouseOver(d.x(), d.y())) row.append(d.item() ? " [" + d.text() + "]" : " \"" + d.text() + "\"");
            }
            out.add(row.toString());
        }
        return out;
    }

    /** Clicks widget N, the point X Y, or else the widget, then the drawn text or item, matching the label (exactly, then in part). */
    public static String click(Screen screen, String arg) {
        String[] xy = arg.split("\\s+");
        if (xy.length == 2 && xy[0].matches("-?\\d+") && xy[1].matches("-?\\d+")) {
            int x = Integer.parseInt(xy[0]), y = Integer.parseInt(xy[1]);
            return "[click] " + x + "," + y + (screen.mouseClicked(x, y, 0) ? "" : " (nothing there)");
        }
        boolean quoted = arg.length() > 1 && arg.startsWith("\"") && arg.endsWith("\""); // "1" is a label, 1 a number
        String label = quoted ? arg.substring(1, arg.length() - 1) : arg;
        AbstractWidget widget = quoted ? null : byNumber(screen, arg);
        if (widget == null) {
            List<Drawn> drawn = render(screen).drawn;
            for (boolean loose : new boolean[] {false, true}) {
                for (AbstractWidget w : screen.children()) if (widget == null && matches(w.getMessage().getString(), label, loose)) widget = w;
                if (widget != null) break;
                Drawn d = drawn.stream().filter(t -> matches(t.text(), label, loose) || t.item() && t.text().endsWith(":" + label)).findFirst().orElse(null);
                if (d != null) {
                    boolean taken = screen.mouseClicked(d.x() + d.width() / 2.0, d.y() + d.height() / 2.0, 0);
                    return "[click] " + (d.item() ? "item " : "text ") + d.text() + " @" + d.x() + "," + d.y() + (taken ? "" : " (nothing there)");
                }
            }
        }
        if (widget == null) return "[click] no widget, text or item matches \"" + label + "\"";
        double x = widget.getX() + widget.getWidth() / 2.0, y = widget.getY() + widget.getHeight() / 2.0;
        List<AbstractWidget> all = screen.children();
        AbstractWidget first = all.stream().filter(w -> w.active && w.isMouseOver(x, y)).findFirst().orElse(widget);
        String what = "#" + (all.indexOf(widget) + 1) + " " + widget.describe()
                + (first != widget ? " (under #" + (all.indexOf(first) + 1) + " " + first.describe() + ", which comes first)" : "");
        boolean taken = screen.mouseClicked(x, y, 0);
        return "[click] " + what + (taken ? "" : widget.active ? " (not taken)" : " (inactive)");
    }

    /** Focuses edit box N, selects all and types TEXT through its own key and char input. */
    public static String type(Screen screen, String arg) {
        String[] parts = arg.split(" ", 2);
        if (!(byNumber(screen, parts[0]) instanceof EditBox box)) return "[type] #" + parts[0] + " is not an edit box";
        screen.setFocused(box);
        screen.keyPressed(65, 0, 2); // Ctrl+A, so the typed text replaces the old value
        String text = parts.length > 1 ? parts[1] : "";
        if (text.isEmpty()) screen.keyPressed(259, 0, 0);
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
        return "[type] #" + parts[0] + " value=\"" + box.getValue() + "\"";
    }

    public static String shot(Screen screen, File file) {
        GuiGraphics graphics = render(screen);
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            ImageIO.write(graphics.image(), "png", file);
        } catch (IOException e) {
            return "[shot] could not write " + file + ": " + e.getMessage();
        }
        return "[shot] " + file + " (" + graphics.image().getWidth() + "x" + graphics.image().getHeight() + ")";
    }

    private static AbstractWidget byNumber(Screen screen, String arg) {
        List<AbstractWidget> all = screen.children();
        int n = arg.matches("\\d{1,6}") ? Integer.parseInt(arg) : 0;
        return n >= 1 && n <= all.size() ? all.get(n - 1) : null;
    }

    private static boolean matches(String text, String arg, boolean loose) {
        String t = text.strip().toLowerCase(), a = arg.toLowerCase();
        return loose ? t.contains(a) : t.equals(a);
    }
}
