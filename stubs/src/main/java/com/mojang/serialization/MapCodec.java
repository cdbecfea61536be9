// Stand-in for Mojang DataFixerUpper's MapCodec: one named field of a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

public final class MapCodec<A> {
    private final String name;
    private final Codec<A> codec;

    MapCodec(String name, Codec<A> codec) {
        this.name = name;
        this.codec = codec;
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return new RecordCodecBuilder<>(this, getter); }

    public void encode(A value, JsonObject into) { into.add(name, codec.encode(value)); }

    public A decode(JsonObject from) {
        // Throws where DataFixerUpper's codecs report a missing key or bad value as an error
        // result.
        if (!from.has(name)) throw new IllegalArgumentException("No key " + name + " in " + from);
        try {
            return codec.decode(from.get(name));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Field " + name + ": " + e.getMessage(), e);
        }
    }
}
