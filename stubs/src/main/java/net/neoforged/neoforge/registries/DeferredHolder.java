// Stand-in for NeoForge's DeferredHolder: a registry entry by id whose value is bound when registration runs.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private volatile T value;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    @Override
    public T get() {
        T v = value;
        if (v == null) throw new IllegalStateException("Trying to access unbound value: " + key);
        return v;
    }

    public ResourceLocation getId() { return key.location(); }

    void bind(T value) { this.value = value; }

    @Override
    public String toString() { return "DeferredHolder{" + key.location() + "}"; }
}
