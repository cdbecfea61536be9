// Stand-in for Minecraft's EditBox: a one-line text field (typing, Ctrl+A, Backspace), max length, hint and responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor, selectionEnd;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    /** Replaces the text (cut to the max length), puts the cursor at the end and tells the responder. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = selectionEnd = value.length();
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) setValue(value);
        cursor = selectionEnd = Math.min(cursor, value.length());
    }

    public void setHint(Component hint) { this.hint = hint; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    /** Replaces the selection with the text, as far as the max length allows. */
    private void insert(String text) {
        int from = Math.min(cursor, selectionEnd), to = Math.max(cursor, selectionEnd);
        text = text.substring(0, Math.min(text.length(), maxLength - value.length() + (to - from)));
        edit(value.substring(0, from) + text + value.substring(to), from + text.length());
    }

    private void edit(String newValue, int newCursor) {
        boolean changed = !newValue.equals(value);
        value = newValue;
        cursor = selectionEnd = newCursor;
        if (changed && responder != null) responder.accept(value);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!visible || !isFocused()) return false;
        if (c >= ' ' && c != 127 && c != '\u00a7') insert(String.valueOf(c));
        // A character that is not allowed still counts as handled here; Minecraft's EditBox
        // returns false for it.
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!visible || !isFocused()) return false;
        switch (key) {
            case 65 -> { if ((modifiers & 2) == 0) return false; cursor = value.length(); selectionEnd = 0; } // Ctrl+A
            // Ctrl is not read here, so Ctrl+Backspace removes one character, not a word as in
            // Minecraft.
            case 259 -> { if (cursor != selectionEnd) insert(""); else if (cursor > 0) edit(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1); }
            default -> { return false; }
        }
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF000000);
        int room = Math.max(0, (width - 8) / Font.CHAR_WIDTH);
        // Only the tail that fits is shown, with the cursor always at the end; Minecraft's box
        // scrolls to the cursor and blinks it.
        String shown = value.length() > room ? value.substring(value.length() - room) : value;
        int textY = getY() + (height - 8) / 2;
        if (!value.isEmpty() || hint == null) g.drawString(font, shown + (isFocused() ? "_" : ""), getX() + 4, textY, 0xFFE0E0E0);
        else g.drawString(font, hint, getX() + 4, textY, 0xFF707070);
    }

    @Override
    public String describe() {
        return "editbox \"" + getMessage().getString() + "\" value=\"" + value + "\""
                + (hint != null ? " hint=\"" + hint.getString() + "\"" : "");
    }
}
