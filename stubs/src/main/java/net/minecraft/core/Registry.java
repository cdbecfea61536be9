// Stand-in for Minecraft's Registry: a map-backed id <-> value table filled by register(id, value).
package net.minecraft.core;

import java.util.*;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Nothing is ever frozen, so register keeps accepting entries for as long as the program runs. In
 * Minecraft, registering into a frozen built-in registry throws.
 */
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + key.location() + ": " + id);
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public T get(ResourceLocation id) { return id == null ? null : byId.get(id); }
    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }
    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    public ResourceLocation getKey(T value) { return byValue.get(value); }
    public Set<Map.Entry<ResourceLocation, T>> entrySet() { return Collections.unmodifiableMap(byId).entrySet(); }
    public Stream<T> stream() { return List.copyOf(byId.values()).stream(); }
    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
