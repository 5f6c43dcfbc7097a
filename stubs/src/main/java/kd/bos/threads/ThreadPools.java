// Stand-in for the host platform: thread pools on the JDK's executors.
package kd.bos.threads;

import java.util.concurrent.Executors;

public class ThreadPools {
    public static ThreadPool newFixedThreadPool(String poolName, int threads) {
        return new ThreadPool(Executors.newFixedThreadPool(threads));
    }

    /** Runs the task once on a new thread. */
    public static void executeOnce(String taskName, Runnable task) {
        new Thread(task, taskName).start();
    }
}
