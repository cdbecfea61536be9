// Stand-in for NeoForge's AttachmentType: a kind of data attached to entities (default factory, save codec, copy-on-death flag).
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final Codec<T> codec;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.codec = builder.codec;
        this.copyOnDeath = builder.copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) { return new Builder<>(defaultValue); }

    /** A fresh default value for a holder (entity) that has none yet. */
    public T createDefault(Object holder) { return defaultValue.get(); }

    /** The codec the value is saved with, or null when the attachment is not saved. */
    public Codec<T> codec() { return codec; }

    /** Whether the value is copied to the new player object on respawn after death. */
    public boolean copyOnDeath() { return copyOnDeath; }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private Codec<T> codec;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValue) { this.defaultValue = defaultValue; }

        public Builder<T> serialize(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            if (copyOnDeath && codec == null) throw new IllegalStateException("copyOnDeath requires a serializer");
            return new AttachmentType<>(this);
        }
    }
}
