// Stand-in for Minecraft's RegistryFriendlyByteBuf: the packet buffer payload codecs use, over a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf {
    private final ByteBuf source;

    /**
     * Minecraft's constructor also takes a RegistryAccess; this one takes none.
     */
    public RegistryFriendlyByteBuf(ByteBuf source) { this.source = source; }

    public int readableBytes() { return source.readableBytes(); }
    public boolean release() { return source.release(); }

    public RegistryFriendlyByteBuf writeInt(int value) { source.writeInt(value); return this; }
    public int readInt() { return source.readInt(); }
    public RegistryFriendlyByteBuf writeBoolean(boolean value) { source.writeBoolean(value); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public RegistryFriendlyByteBuf writeBytes(byte[] bytes) { source.writeBytes(bytes); return this; }

    /**
     * Returns a byte array; Minecraft's buffer, a netty ByteBuf, returns a ByteBuf here.
     */
    public byte[] readBytes(int length) {
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    /** 7 bits per byte, low groups first, high bit set while more follow (at most 5 bytes). */
    public RegistryFriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }
}
