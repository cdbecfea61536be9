// Stand-in for NeoForge's DeferredRegister: collects a mod's entries and creates them into their registry when the host runs registration.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private static final List<DeferredRegister<?>> ALL = new ArrayList<>();
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private IEventBus bus;
    private boolean registered;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry.key(), namespace);
    }

    public static Blocks createBlocks(String namespace) { return new Blocks(namespace); }

    public static Items createItems(String namespace) { return new Items(namespace); }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        if (registered) throw new IllegalStateException("Cannot register " + name + " after registration has run");
        DeferredHolder<T, I> holder = createHolder(ResourceKey.create(registryKey, ResourceLocation.fromNamespaceAndPath(namespace, name)));
        for (DeferredHolder<T, ?> h : entries.keySet()) if (h.getId().equals(holder.getId())) throw new IllegalArgumentException("Duplicate registration " + name);
        entries.put(holder, supplier);
        return holder;
    }

    protected <I extends T> DeferredHolder<T, I> createHolder(ResourceKey<T> key) { return new DeferredHolder<>(key); }

    /** Attaches this register to the mod bus; its entries are created when the host calls {@link #runAll()}. */
    public void register(IEventBus bus) {
        if (this.bus != null) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus");
        // This only records the bus. NeoForge adds a RegisterEvent listener here, so its entries
        // are created when the loader fires that event, not when the host calls runAll.
        this.bus = bus;
    }

    /**
     * Host hook: for every register attached to a bus (blocks first, then items, then the rest),
     * creates each entry from its supplier, registers it into its registry as {@code namespace:name}
     * and binds its holder.
     */
    public static void runAll() {
        List<DeferredRegister<?>> order;
        synchronized (ALL) {
            order = new ArrayList<>(ALL);
        }
        order.sort(Comparator.comparingInt(DeferredRegister::rank));
        for (DeferredRegister<?> r : order) if (r.bus != null && !r.registered) r.registerEntries();
    }

    private int rank() { return registryKey.equals(Registries.BLOCK) ? 0 : registryKey.equals(Registries.ITEM) ? 1 : 2; }

    @SuppressWarnings("unchecked")
    private void registerEntries() {
        Registry<T> registry = BuiltInRegistries.lookup(registryKey);
        if (registry == null) throw new IllegalStateException("Unknown registry " + registryKey.location());
        registered = true;
        entries.forEach((holder, supplier) -> ((DeferredHolder<T, T>) holder).bind(registry.register(holder.getId(), supplier.get())));
    }

    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) { super(Registries.BLOCK, namespace); }

        @Override
        public <B extends Block> DeferredBlock<B> register(String name, Supplier<? extends B> supplier) {
            return (DeferredBlock<B>) super.<B>register(name, supplier);
        }

        @Override
        protected <I extends Block> DeferredHolder<Block, I> createHolder(ResourceKey<Block> key) { return new DeferredBlock<>(key); }
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) { super(Registries.ITEM, namespace); }

        @Override
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> supplier) {
            return (DeferredItem<I>) super.<I>register(name, supplier);
        }

        @Override
        protected <I extends Item> DeferredHolder<Item, I> createHolder(ResourceKey<Item> key) { return new DeferredItem<>(key); }
    }
}
