/*
 * Stand-in for the platform's thread pool: a fixed executor whose tasks run with the submitting
 * thread's request context.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void executeIncludeRequestContext(Runnable task) {
        RequestContext context = RequestContext.get();
        executor.execute(() -> {
            RequestContext.set(context);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
            }
        });
    }
}
