package unnamed;

/**
 * The persistent bundle store (GameConnection's streamer) and the navigator's listener.
 */
public interface NavigationListener
{
    void stop();

    void startLoad(long timestamp, int id, byte table);

    void markLoaded(int id, byte table);

    void pause();

    void start();

    void sendRemove(long timestamp, int id, byte table);

    void onClosed();
}
