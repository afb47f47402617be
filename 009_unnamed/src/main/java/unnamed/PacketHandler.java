package unnamed;

/**
 * Receives the message types it lists in queueRequests.
 */
public interface PacketHandler
{
    void handlePacket(int type, MessageWriter buffer);

    void queueRequests(IntList types);
}
