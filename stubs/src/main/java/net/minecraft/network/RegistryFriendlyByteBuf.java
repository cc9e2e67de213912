// Stand-in for the game's network buffer: big-endian bytes, as the wire carries them.
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * Backed by a plain byte array rather than a Netty buffer, and it carries no registry access as
 * the game's buffer does.
 */
public class RegistryFriendlyByteBuf {
    private byte[] bytes;
    private int writerIndex;
    private int readerIndex;

    public RegistryFriendlyByteBuf() {
        this(new byte[64], 0);
    }

    private RegistryFriendlyByteBuf(byte[] bytes, int writerIndex) {
        this.bytes = bytes;
        this.writerIndex = writerIndex;
    }

    public static RegistryFriendlyByteBuf wrap(byte[] bytes) {
        return new RegistryFriendlyByteBuf(bytes.clone(), bytes.length);
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(bytes, writerIndex);
    }

    public void writeUUID(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public void writeDouble(double value) {
        writeLong(Double.doubleToLongBits(value));
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    public void writeFloat(float value) {
        write(ByteBuffer.allocate(4).putFloat(value).array());
    }

    public float readFloat() {
        return ByteBuffer.wrap(read(4)).getFloat();
    }

    private void writeLong(long value) {
        write(ByteBuffer.allocate(8).putLong(value).array());
    }

    private long readLong() {
        return ByteBuffer.wrap(read(8)).getLong();
    }

    private void write(byte[] data) {
        if (writerIndex + data.length > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + data.length));
        }
        System.arraycopy(data, 0, bytes, writerIndex, data.length);
        writerIndex += data.length;
    }

    private byte[] read(int length) {
        if (readerIndex + length > writerIndex) {
            throw new IndexOutOfBoundsException("read past the end of the buffer");
        }
        final byte[] data = Arrays.copyOfRange(bytes, readerIndex, readerIndex + length);
        readerIndex += length;
        return data;
    }
}
