// Stand-in for the host platform: thread pools; every task runs at once, on the caller's thread (its failure is logged, not thrown).
package kd.bos.threads;

import kd.bos.logging.LogFactory;

public final class ThreadPools {

    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable task) {
        run(task);
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        run(task);
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LogFactory.getLog(ThreadPools.class).error(e);
        }
    }
}
