package unnamed;

/**
 * Routes received messages by type to the handler that registered the type. dispatch may be
 * called on the reader thread: it queues the message as a Job (kind 4), and the main loop hands
 * it on with deliver.
 */
public final class Dispatcher
{
    private final IntMap handlers = new IntMap();
    private final Scheduler queue;
    private final ErrorReporter reporter;

    public Dispatcher(Scheduler queue, ErrorReporter reporter)
    {
        this.queue = queue;
        this.reporter = reporter;
    }

    public final void register(PacketHandler handler)
    {
        IntList types = new IntList();
        handler.queueRequests(types);
        for (int i = 0; i < types.size(); i++) { handlers.put(types.get(i), handler); }
    }

    public final void register(ResourceLoader loader)
    {
        IntList types = new IntList();
        loader.registerMessages(types);
        for (int i = 0; i < types.size(); i++) { handlers.put(types.get(i), loader); }
    }

    public final void dispatch(int type, MessageWriter message)
    {
        queue.post(new Job(type, message));
    }

    public final void deliver(int type, MessageWriter message)
    {
        Object handler = handlers.get(type);
        if (handler instanceof PacketHandler) { ((PacketHandler) handler).handlePacket(type, message); }
        else if (handler instanceof ResourceLoader) { ((ResourceLoader) handler).handleMessage(type, message); }
        else { reporter.report((short) 2, (short) 25, null, type); }
    }
}
