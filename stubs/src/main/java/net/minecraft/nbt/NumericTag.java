// Stand-in for Minecraft's NumericTag: the number tags, readable as any primitive.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number getAsNumber();

    default byte getAsByte() { return getAsNumber().byteValue(); }
}
