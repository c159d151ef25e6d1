package threading;

/**
 * Runs work on the game (GL) thread or on the UI thread. The engine's AndroidThreadManager
 * registers itself under this type with ServiceLocator.
 */
public interface ThreadManager
{
    void runOnGameThread(Runnable operation);

    void runOnUIThread(Runnable operation);
}
