package unnamed;

/**
 * Two roles under one name. As the memory monitor it keeps an estimate of free heap that
 * consume() lowers and getUsed() (the measured free heap) resets. As the packet factory it writes
 * the header of every outgoing message and hands out the transport.
 */
public final class Budget
{
    /** The header field after the type byte: the protocol version. */
    static final short PROTOCOL = 1;
    private final int width;
    private final int height;
    private long estimate;
    private GameSink sink;

    public Budget(int screenWidth, int screenHeight)
    {
        width = screenWidth;
        height = screenHeight;
        getUsed();
    }

    public final void setSink(GameSink transport)
    {
        sink = transport;
    }

    public final GameSink getSink()
    {
        return sink;
    }

    /** The free heap as estimated since the last measurement. */
    public final long getLimit()
    {
        return estimate;
    }

    /** Measures the free heap. */
    public final long getUsed()
    {
        estimate = Runtime.getRuntime().freeMemory();
        return estimate;
    }

    public final void consume(long bytes)
    {
        estimate -= bytes;
    }

    /** A new buffer, or null when the heap cannot hold it. */
    public final byte[] allocate(int size)
    {
        try { return new byte[size]; }
        catch (OutOfMemoryError error) { return null; }
    }

    /**
     * A full budget makes PacketQueue.send queue messages in any state. This client keeps no
     * separate packet budget, so messages are queued only while connecting or connected.
     */
    public final boolean isFull()
    {
        return false;
    }

    public final void beginPacket(byte type, MessageWriter buffer)
    {
        write(type, buffer);
    }

    /**
     * Writes [u16 length slot][u8 type][u16 PROTOCOL][i32 id slot]. The hello (type 1) carries
     * [i32 PROTOCOL][u16 width][u16 height][i32 free heap][i64 clock] between the type and the
     * u16 PROTOCOL.
     */
    public final void write(byte type, MessageWriter buffer)
    {
        buffer.writeShort((short) 0);
        buffer.writeByte(type);
        if (type == 1)
        {
            buffer.writeInt(PROTOCOL);
            buffer.writeShort((short) width);
            buffer.writeShort((short) height);
            buffer.writeInt((int) getUsed());
            buffer.writeLong(System.currentTimeMillis());
        }
        buffer.writeShort(PROTOCOL);
        buffer.writeInt(0);
    }
}
