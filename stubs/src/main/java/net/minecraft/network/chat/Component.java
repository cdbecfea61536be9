// Stand-in for Minecraft's Component: chat text (literal or translated), with formats and appended siblings.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    /** Args that are Components are resolved recursively; others through String.valueOf. */
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }

    static MutableComponent empty() { return literal(""); }

    /** Resolved through {@link net.minecraft.locale.Language#getInstance()} at call time. */
    @Override
    String getString();

    List<Component> getSiblings();

    /** The formats applied with withStyle, in order (a later colour wins). */
    List<ChatFormatting> getFormatting();

    MutableComponent copy();

    default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.of(getString()); }
}
