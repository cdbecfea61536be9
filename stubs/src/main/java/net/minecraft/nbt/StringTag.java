// Stand-in for Minecraft's StringTag: an NBT string.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) { return new StringTag(value); }
    @Override public byte getId() { return TAG_STRING; }
    @Override public StringTag copy() { return this; }
    @Override public String getAsString() { return value; }
    /**
     * Always double-quoted; Minecraft single-quotes text containing them.
     */
    @Override public String toString() { return Tag.quote(value); }
}
