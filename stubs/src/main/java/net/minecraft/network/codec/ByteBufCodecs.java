// Stand-in for Minecraft's ByteBufCodecs: the basic wire codecs (4-byte int, 1-byte bool, length-prefixed UTF-8).
package net.minecraft.network.codec;

import java.nio.charset.StandardCharsets;
import net.minecraft.network.RegistryFriendlyByteBuf;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    public static final StreamCodec<RegistryFriendlyByteBuf, Integer> INT = new StreamCodec<>() {
        @Override public Integer decode(RegistryFriendlyByteBuf buf) { return buf.readInt(); }
        @Override public void encode(RegistryFriendlyByteBuf buf, Integer value) { buf.writeInt(value); }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override public Boolean decode(RegistryFriendlyByteBuf buf) { return buf.readBoolean(); }
        @Override public void encode(RegistryFriendlyByteBuf buf, Boolean value) { buf.writeBoolean(value); }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    /** VarInt byte length then UTF-8 bytes; more than maxLength characters (or 3x that in bytes) throws either way. */
    public static StreamCodec<RegistryFriendlyByteBuf, String> stringUtf8(int maxLength) {
        int maxBytes = maxLength * 3;
        return new StreamCodec<>() {
            @Override
            public String decode(RegistryFriendlyByteBuf buf) {
                int length = buf.readVarInt();
                if (length > maxBytes) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxBytes + ")");
                if (length < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
                if (length > buf.readableBytes()) throw new IllegalStateException("Not enough bytes in buffer, expected " + length + ", but got " + buf.readableBytes());
                String value = new String(buf.readBytes(length), StandardCharsets.UTF_8);
                if (value.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
                return value;
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, String value) {
                if (value.length() > maxLength) throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                if (bytes.length > maxBytes) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxBytes + ")");
                buf.writeVarInt(bytes.length);
                buf.writeBytes(bytes);
            }
        };
    }
}
