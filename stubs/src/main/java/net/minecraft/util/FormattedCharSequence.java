// Stand-in for Minecraft's FormattedCharSequence: one laid-out run of text (e.g. a wrapped line from Font.split).
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = of("");

    /** The plain text this sequence draws. */
    String getString();

    static FormattedCharSequence of(String text) { return () -> text; }
}
