// Stand-in for Mojang DataFixerUpper's RecordCodecBuilder: a Codec for an object from its fields, as a JSON object.
package com.mojang.serialization.codecs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> field;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter) {
        this.field = field;
        this.getter = getter;
    }

    public static <O> Codec<O> create(Function<Instance<O>, Codec<O>> builder) { return builder.apply(new Instance<>()); }

    private void write(O value, JsonObject into) { field.encode(getter.apply(value), into); }

    private static JsonObject object(JsonElement json) {
        if (json instanceof JsonObject o) return o;
        throw new IllegalArgumentException("Not a JSON object: " + json);
    }

    public static final class Instance<O> {
        /**
         * group takes a single field here; DataFixerUpper's Instance accepts up to sixteen fields.
         */
        public <F1> P1<O, F1> group(RecordCodecBuilder<O, F1> f1) { return new P1<>(f1); }
    }

    public record P1<O, F1>(RecordCodecBuilder<O, F1> f1) {
        public Codec<O> apply(Instance<O> instance, Function<F1, O> constructor) {
            return Codec.of(value -> { JsonObject o = new JsonObject(); f1.write(value, o); return o; },
                    json -> constructor.apply(f1.field.decode(object(json))));
        }
    }
}
