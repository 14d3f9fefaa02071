// Stand-in for the messenger core: a background queue that runs its runnables one after another
// on its own (daemon) thread.
package org.telegram.messenger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DispatchQueue {
    private final ExecutorService executor;

    public DispatchQueue(final String threadName) {
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, threadName);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public void postRunnable(final Runnable runnable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    FileLog.e("DispatchQueue", e);
                }
            }
        });
    }
}
