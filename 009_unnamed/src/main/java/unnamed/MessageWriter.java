package unnamed;

/**
 * A big-endian byte buffer that is written and then read back. Writing moves the cursor and
 * extends the length; finish() puts the cursor back at the frame start (0) for reading. An
 * outgoing frame starts with a u16 length slot, then the type byte, the header fields and a
 * 4-byte id slot (see Budget.write).
 */
public final class MessageWriter
{
    private byte[] buffer;
    private int position;
    private int length;

    public MessageWriter()
    {
        this(64);
    }

    public MessageWriter(int capacity)
    {
        buffer = new byte[Math.max(capacity, 8)];
    }

    public final byte[] getBytes() { return buffer; }

    /** The write cursor while writing; the frame start once finished. */
    public final int getOffset() { return position; }

    public final int getPosition() { return position; }

    public final void setPosition(int pos) { position = pos; }

    public final int getLength() { return length; }

    public final int size() { return length; }

    public final int remaining() { return length - position; }

    /** Counts n bytes written straight into getBytes() at the cursor. */
    public final void advance(int n)
    {
        position += n;
        if (position > length) { length = position; }
    }

    /** Makes room for n more bytes after the cursor. */
    public final void grow(int n)
    {
        if (position + n > buffer.length)
        {
            byte[] grown = new byte[Math.max(buffer.length << 1, position + n)];
            System.arraycopy(buffer, 0, grown, 0, length);
            buffer = grown;
        }
    }

    public final void finish()
    {
        if (position > length) { length = position; }
        position = 0;
    }

    /** Writes the u16 frame length at the frame start and leaves the cursor after it. */
    public final void setLength(int frameLength)
    {
        position = 0;
        buffer[0] = (byte) (frameLength >> 8);
        buffer[1] = (byte) frameLength;
        position = 2;
    }

    /** Overwrites the 4-byte id slot at the cursor. */
    public final void writeId(int id)
    {
        int keep = length;
        writeInt(id);
        length = keep;
    }

    public final byte[] toArray()
    {
        byte[] copy = new byte[length];
        System.arraycopy(buffer, 0, copy, 0, length);
        return copy;
    }

    public final byte[] toByteArray()
    {
        return toArray();
    }

    public final void writeByte(byte b)
    {
        grow(1);
        buffer[position] = b;
        advance(1);
    }

    public final void writeShort(short s)
    {
        writeByte((byte) (s >> 8));
        writeByte((byte) s);
    }

    public final void writeInt(int i)
    {
        writeShort((short) (i >> 16));
        writeShort((short) i);
    }

    public final void writeLong(long l)
    {
        writeInt((int) (l >> 32));
        writeInt((int) l);
    }

    public final void writeBoolean(boolean b)
    {
        writeByte((byte) (b ? 1 : 0));
    }

    /** A u16 byte count, then the UTF-8 bytes. */
    public final void writeString(String s)
    {
        try
        {
            byte[] bytes = s.getBytes("UTF-8");
            writeShort((short) bytes.length);
            writeBytes(bytes, 0, bytes.length);
        }
        catch (java.io.UnsupportedEncodingException ex) { throw new IllegalArgumentException(s); }
    }

    public final void writeBytes(byte[] src, int off, int len)
    {
        grow(len);
        System.arraycopy(src, off, buffer, position, len);
        advance(len);
    }

    public final byte readByte()
    {
        if (position >= length) { throw new IllegalArgumentException("end of message"); }
        return buffer[position++];
    }

    public final short readShort()
    {
        return (short) ((readByte() << 8) | (readByte() & 0xff));
    }

    public final int readUnsignedShort()
    {
        return readShort() & 0xffff;
    }

    public final int readInt()
    {
        return (readShort() << 16) | readUnsignedShort();
    }

    public final long readLong()
    {
        return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
    }

    public final boolean readBoolean()
    {
        return readByte() != 0;
    }

    public final void readBytes(byte[] dst, int off, int len)
    {
        if (len > remaining()) { throw new IllegalArgumentException("end of message"); }
        System.arraycopy(buffer, position, dst, off, len);
        position += len;
    }

    public final String readString()
    {
        byte[] bytes = new byte[readUnsignedShort()];
        readBytes(bytes, 0, bytes.length);
        try { return new String(bytes, "UTF-8"); }
        catch (java.io.UnsupportedEncodingException ex) { throw new IllegalArgumentException(); }
    }

    /** A u16 count. */
    public final int readCount()
    {
        return readUnsignedShort();
    }

    /** A u8 count. */
    public final int readSmallCount()
    {
        return readByte() & 0xff;
    }
}
