// Stand-in for Minecraft's Registry: a map-backed id <-> value table filled by register(id, value).
package net.minecraft.core;

import java.util.*;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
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
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(getKey(value)).map(id -> ResourceKey.create(key, id));
    }
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        T value = get(id);
        return value == null ? Optional.empty() : Optional.of(new Holder.Reference<>(ResourceKey.create(key, id), value));
    }
    public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byId.keySet()); }
    public Set<Map.Entry<ResourceLocation, T>> entrySet() { return Collections.unmodifiableMap(byId).entrySet(); }
    public int size() { return byId.size(); }
    public Stream<T> stream() { return List.copyOf(byId.values()).stream(); }
    @Override public Iterator<T> iterator() { return List.copyOf(byId.values()).iterator(); }
    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
