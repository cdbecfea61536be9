// Stand-in for Minecraft's StreamCodec: writes a value to a buffer and reads it back.
package net.minecraft.network.codec;

import java.util.function.BiFunction;
import java.util.function.Function;

public interface StreamCodec<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    /** Writes nothing and always decodes to {@code instance}; encoding any other value throws. */
    static <B, V> StreamCodec<B, V> unit(V instance) {
        return new StreamCodec<>() {
            @Override public V decode(B buf) { return instance; }
            @Override public void encode(B buf, V value) {
                if (!value.equals(instance)) throw new IllegalStateException("Can't encode '" + value + "', expected '" + instance + "'");
            }
        };
    }

    interface F3<A, B, C, R> { R apply(A a, B b, C c); }
    interface F5<A, B, C, D, E, R> { R apply(A a, B b, C c, D d, E e); }

    /** Field codecs run in argument order on encode and decode. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <B, C, T1> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, Function<T1, C> ctor) {
        return fields(new StreamCodec[] {c1}, new Function[] {g1}, a -> ctor.apply((T1) a[0]));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <B, C, T1, T2> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2, BiFunction<T1, T2, C> ctor) {
        return fields(new StreamCodec[] {c1, c2}, new Function[] {g1, g2}, a -> ctor.apply((T1) a[0], (T2) a[1]));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <B, C, T1, T2, T3> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            F3<T1, T2, T3, C> ctor) {
        return fields(new StreamCodec[] {c1, c2, c3}, new Function[] {g1, g2, g3}, a -> ctor.apply((T1) a[0], (T2) a[1], (T3) a[2]));
    }

    /**
     * This stub has composite overloads for one, two, three and five fields; Minecraft's
     * StreamCodec also has a four-field one.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <B, C, T1, T2, T3, T4, T5> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            StreamCodec<? super B, T4> c4, Function<C, T4> g4, StreamCodec<? super B, T5> c5, Function<C, T5> g5,
            F5<T1, T2, T3, T4, T5, C> ctor) {
        return fields(new StreamCodec[] {c1, c2, c3, c4, c5}, new Function[] {g1, g2, g3, g4, g5},
                a -> ctor.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4]));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <B, C> StreamCodec<B, C> fields(StreamCodec[] codecs, Function[] getters, Function<Object[], C> ctor) {
        return new StreamCodec<>() {
            @Override public void encode(B buf, C value) {
                for (int i = 0; i < codecs.length; i++) codecs[i].encode(buf, getters[i].apply(value));
            }

            @Override public C decode(B buf) {
                Object[] values = new Object[codecs.length];
                for (int i = 0; i < codecs.length; i++) values[i] = codecs[i].decode(buf);
                return ctor.apply(values);
            }
        };
    }
}
