// Stand-in for Minecraft's CreativeModeTab: a titled tab whose generator lists the items it shows.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final Component displayName;
    private final DisplayItemsGenerator displayItemsGenerator;

    private CreativeModeTab(Builder b) {
        this.displayName = b.title;
        this.displayItemsGenerator = b.generator;
    }

    public static Builder builder() { return new Builder(); }

    public Component getDisplayName() { return displayName; }

    /** Runs the display generator and returns the stacks it accepted, in order. */
    public List<ItemStack> getDisplayItems(ItemDisplayParameters parameters) {
        List<ItemStack> items = new ArrayList<>();
        displayItemsGenerator.accept(parameters, stack -> {
            // This stub rejects only empty stacks, while Minecraft also rejects a count other than
            // one and the same stack added twice.
            if (stack.isEmpty()) throw new IllegalArgumentException("Empty stack in creative tab " + displayName.getString());
            items.add(stack);
        });
        return items;
    }

    public List<ItemStack> getDisplayItems() { return getDisplayItems(new ItemDisplayParameters(false)); }

    public record ItemDisplayParameters(boolean hasPermissions) {
    }

    public interface Output {
        void accept(ItemStack stack);

        default void accept(Item item) { accept(new ItemStack(item)); }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public static class Builder {
        private Component title = Component.literal("");
        private DisplayItemsGenerator generator = (p, o) -> { };

        public Builder title(Component title) { this.title = title; return this; }
        /**
         * This stub ignores the icon supplier, while Minecraft keeps it as the tab's icon.
         */
        public Builder icon(Supplier<ItemStack> icon) { return this; }
        public Builder displayItems(DisplayItemsGenerator generator) { this.generator = generator; return this; }
        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }
}
