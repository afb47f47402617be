/*
 * A mutable record for one queued unit of work, whose kind field tells which of its fields carry
 * meaning. Each constructor sets a kind, either from its first argument or as a fixed value (40
 * for a Runnable, 30 for a command, 4 for a packet, 8 for two flags, 55, 20 for errors, 51 for
 * data, 31 for a timed target), and fills the matching fields. Every constructor sets slot to -1
 * except the timed one.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class Job
{
    public boolean ready;
    public boolean forced;
    public byte[] data;
    public byte mode;
    public Throwable error;
    public int slot;
    public int kind;
    /**
     * An absolute time in milliseconds, set only by the timed constructor.
     */
    public long deadline;
    public int arg1;
    public int arg2;
    public int arg3;
    public int arg4;
    public ScreenHost target;
    public long timestamp;
    public MessageWriter packet;
    public Runnable runnable;
    public short code;
    public short code2;
    public String text;
    public Command handler;

    public Job(int type, int arg)
    {
        kind = type;
        arg1 = arg;
        slot = -1;
    }

    public Job(int type)
    {
        kind = type;
        slot = -1;
    }

    public Job(Runnable action)
    {
        kind = 40;
        slot = -1;
        runnable = action;
    }

    public Job(int type, int first, int second)
    {
        kind = type;
        arg1 = first;
        arg2 = second;
        slot = -1;
    }

    public Job(Command action, String label)
    {
        kind = 30;
        handler = action;
        text = label;
        slot = -1;
    }

    public Job(int index, MessageWriter buffer)
    {
        kind = 4;
        arg2 = index;
        packet = buffer;
        slot = -1;
    }

    /**
     * The int argument is ignored; kind is always 8.
     */
    public Job(int ignored, boolean enabled, boolean active)
    {
        kind = 8;
        slot = -1;
        ready = enabled;
        forced = active;
    }

    public Job(int type, int arg, byte flag)
    {
        kind = type;
        arg1 = arg;
        mode = flag;
        slot = -1;
    }

    /**
     * The first argument is ignored; kind is always 55.
     */
    public Job(int ignored, int first, int second, int third, short param1, short param2, int fourth)
    {
        kind = 55;
        arg1 = first;
        arg2 = second;
        arg3 = third;
        code = param1;
        code2 = param2;
        arg4 = fourth;
        slot = -1;
    }

    public Job(int ignored, short param, String message, Throwable error)
    {
        kind = 20;
        this.code = param;
        text = message;
        this.error = error;
        slot = -1;
    }

    public Job(int type, long timestamp, int arg, byte mode)
    {
        kind = type;
        this.timestamp = timestamp;
        arg1 = arg;
        this.mode = mode;
        slot = -1;
    }

    /**
     * The shorts are stored swapped: param2 goes into code and param1 into code2.
     */
    public Job(int type, short param1, short param2, String message, long timestamp)
    {
        kind = type;
        code = param2;
        code2 = param1;
        text = message;
        this.timestamp = timestamp;
        slot = -1;
    }

    /**
     * The first argument is ignored; the data array is kept as given, with kind 51.
     */
    public Job(int ignored, long timestamp, byte[] data, int arg, byte mode)
    {
        kind = 51;
        this.data = data;
        slot = -1;
        arg1 = arg;
        this.mode = mode;
        this.timestamp = timestamp;
    }

    /**
     * The deadline is the current time plus delay, and index is stored in slot.
     */
    public Job(int ignored, ScreenHost target, long delay, int index)
    {
        kind = 31;
        this.target = target;
        deadline = System.currentTimeMillis() + delay;
        slot = index;
    }
}
