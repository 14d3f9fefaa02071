// Stand-in for the messenger core: the byte buffer its wire objects are written to and read from
// (little endian; strings and byte arrays carry an int32 length, -1 for null).
package org.telegram.tgnet;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class NativeByteBuffer {
    private ByteBuffer buffer;
    private boolean writing;

    /**
     * An empty buffer to write to; it grows as needed.
     */
    public NativeByteBuffer(int size) {
        buffer = ByteBuffer.allocate(Math.max(size, 16)).order(ByteOrder.LITTLE_ENDIAN);
        writing = true;
    }

    /**
     * A buffer to read the given bytes from.
     */
    public NativeByteBuffer(byte[] data) {
        buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    private void ensure(int more) {
        if (buffer.remaining() < more) {
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + more)).order(ByteOrder.LITTLE_ENDIAN);
            buffer.flip();
            bigger.put(buffer);
            buffer = bigger;
        }
    }

    public void writeInt32(int value) {
        ensure(4);
        buffer.putInt(value);
    }

    public void writeInt64(long value) {
        ensure(8);
        buffer.putLong(value);
    }

    public void writeBool(boolean value) {
        writeInt32(value ? 1 : 0);
    }

    public void writeByteArray(byte[] value) {
        if (value == null) {
            writeInt32(-1);
            return;
        }
        writeInt32(value.length);
        ensure(value.length);
        buffer.put(value);
    }

    public void writeString(String value) {
        writeByteArray(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * When the data runs out: throws with exception set, gives 0 otherwise.
     */
    public int readInt32(boolean exception) {
        try {
            return buffer.getInt();
        } catch (BufferUnderflowException e) {
            if (exception) {
                throw new RuntimeException("read int32 error", e);
            }
            return 0;
        }
    }

    public long readInt64(boolean exception) {
        try {
            return buffer.getLong();
        } catch (BufferUnderflowException e) {
            if (exception) {
                throw new RuntimeException("read int64 error", e);
            }
            return 0;
        }
    }

    public boolean readBool(boolean exception) {
        return readInt32(exception) != 0;
    }

    public byte[] readByteArray(boolean exception) {
        int length = readInt32(exception);
        if (length < 0) {
            return null;
        }
        try {
            byte[] value = new byte[length];
            buffer.get(value);
            return value;
        } catch (BufferUnderflowException e) {
            if (exception) {
                throw new RuntimeException("read byte array error", e);
            }
            return null;
        }
    }

    public String readString(boolean exception) {
        byte[] value = readByteArray(exception);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /**
     * The bytes written so far (or, for a read buffer, all of its bytes).
     */
    public byte[] toByteArray() {
        int end = writing ? buffer.position() : buffer.limit();
        byte[] out = new byte[end];
        ByteBuffer copy = buffer.duplicate();
        copy.position(0);
        copy.get(out, 0, end);
        return out;
    }

    /**
     * Gives the buffer back; it must not be used afterwards.
     */
    public void reuse() {
        buffer = ByteBuffer.allocate(0);
    }
}
