// Stand-in for Minecraft's ItemLore: the extra tooltip lines of an item stack.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines, List<Component> styledLines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());

    public ItemLore {
        lines = List.copyOf(lines);
        styledLines = List.copyOf(styledLines);
    }

    public ItemLore(List<Component> lines) { this(lines, lines); }
}
