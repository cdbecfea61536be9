// Stand-in for Minecraft's Component: chat text (literal or translated), with formats and appended siblings.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    /** Args that are Components are resolved recursively; others through String.valueOf. */
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }

    static MutableComponent empty() { return literal(""); }

    /** Resolved through {@link net.minecraft.locale.Language#getInstance()} at call time. */
    @Override
    String getString();
}
