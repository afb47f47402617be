/*
 * Contract for a sink with lifecycle callbacks, a busy check, cache clearing, boot loading and
 * typed buffer sending.
 */
package unnamed;

public interface GameSink
{
    void onStart();

    void clearCache();

    void send(MessageWriter buffer, byte type);

    boolean isBusy();

    void tick();

    void onStop();

    void init();

    void onPause();

    void loadBootResources();

    void onResume();
}
