// Stand-in for the host platform: a thread pool whose tasks run in the request context they are given.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task, RequestContext context) {
        executor.execute(() -> {
            RequestContext.set(context);
            task.run();
        });
    }

    public void close() {
        executor.shutdown();
    }
}
