package unnamed;

/**
 * Receives the message types it lists in registerMessages (the same role as PacketHandler).
 */
public interface ResourceLoader
{
    void handleMessage(int type, MessageWriter reader);

    void registerMessages(IntList messages);
}
