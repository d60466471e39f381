package unnamed;

import java.util.concurrent.ThreadFactory;

/**
 * Gives every thread the same fixed name, so it can be told apart in traces (the download
 * workers, the trail writer). Daemon threads, like DaemonThreadFactory's: they never keep the
 * process alive on their own.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final String name;

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public final Thread newThread(Runnable r) {
        Thread thread = new Thread(r, name);
        thread.setDaemon(true);
        return thread;
    }
}
