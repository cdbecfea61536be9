// Stand-in for Minecraft's DataComponentType: the typed key of one data component on an item stack.
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) { this.name = name; }

    public String name() { return name; }
    @Override public String toString() { return name; }
}
