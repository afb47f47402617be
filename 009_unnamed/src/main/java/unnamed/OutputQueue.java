package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The transport: a socket to the server of Config. States: 0 idle, 1 connecting (the hello is
 * queued), 2 connected, 3 connection lost, 4 closing, 5 closed. Frames both ways start with a u16
 * length of what follows. The server's first frame answers the hello: [u8 1][i32 packed id] and a
 * payload that is dispatched as type 1. Every later frame goes to PacketQueue.acknowledge.
 * OutputPump writes the queue.
 */
public final class OutputQueue extends PacketQueue implements Runnable
{
    Thread pumpThread;
    final Object wakeLock;
    final Object idleLock;
    final ErrorReporter reporter;
    private StreamConnection connection;

    public OutputQueue(ErrorReporter reporter, Budget budget, Dispatcher dispatcher, Config config, Scheduler scheduler)
    {
        super(reporter, budget, budget, dispatcher, "socket", config, scheduler);
        wakeLock = queueLock;
        idleLock = waitLock;
        this.reporter = reporter;
    }

    final boolean isRunning()
    {
        int s = getState();
        return s >= 1 && s <= 4;
    }

    final boolean isEmpty()
    {
        return isIdle();
    }

    final MessageWriter take(int limit)
    {
        return pollPacket(limit);
    }

    static void markFailed(OutputQueue queue)
    {
        queue.setState(3);
    }

    protected final void setState(int s)
    {
        synchronized (stateLock)
        {
            state = s;
        }
        if (s >= 3)
        {
            if (s == 5) { pumpThread = null; }
            synchronized (queueLock) { queueLock.notifyAll(); }
        }
        if (s == 5 || s == 3) { close(); }
    }

    private void close()
    {
        try { if (connection != null) { connection.close(); } }
        catch (IOException ex) {}
    }

    protected final long getWaitTimeout()
    {
        return 3000L;
    }

    /** Connects on a thread of its own. */
    public final void onStart()
    {
        init();
        setState(1);
        new Thread(this).start();
    }

    /** Says goodbye, waits for the queue to drain and closes. */
    public final void onStop()
    {
        loadBootResources();
        clearCache();
    }

    public final void onPause()
    {
        // The connection stays open while the MIDlet is paused.
    }

    public final void onResume()
    {
        requestFlush(false);
    }

    /** Connects, sends the hello, starts the pump and reads frames until the connection ends. */
    public final void run()
    {
        DataInputStream in = null;
        try
        {
            connection = (StreamConnection) Connector.open(config.getUrl());
            in = connection.openDataInputStream();
            MessageWriter hello = new MessageWriter(40);
            receiver.write((byte) 1, hello);
            send(hello, (byte) 1);
            pumpThread = new OutputPump(this, connection.openOutputStream());
            pumpThread.start();
            while (isRunning())
            {
                int length = in.readUnsignedShort();
                MessageWriter frame = new MessageWriter(length);
                in.readFully(frame.getBytes(), 0, length);
                frame.advance(length);
                frame.finish();
                if (getState() == 1)
                {
                    frame.readByte();
                    frame.readInt();
                    setState(2);
                    handler.dispatch(1, frame);
                    continue;
                }
                // A message with a sequence id (low half of the packed id) is acknowledged.
                boolean sequenced = (frame.getBytes()[3] | frame.getBytes()[4]) != 0;
                acknowledge(frame);
                if (sequenced)
                {
                    markPending();
                    synchronized (queueLock) { queueLock.notifyAll(); }
                }
            }
        }
        catch (IOException ex)
        {
            if (isRunning())
            {
                setState(3);
                reporter.report((short) 64, ex.getMessage(), ex);
            }
        }
        finally
        {
            try { if (in != null) { in.close(); } }
            catch (IOException ex) {}
        }
    }
}
