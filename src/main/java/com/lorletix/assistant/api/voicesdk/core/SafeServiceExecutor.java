/*
 * Holds tasks back until a ready flag is set, then runs them in submission order on the thread
 * that sets it; once the flag is set, new tasks run at once on the caller's thread.
 */
package com.lorletix.assistant.api.voicesdk.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SafeServiceExecutor {
    private final List<Runnable> mPendingTasks = new ArrayList<>();
    private final Object lock = new Object();
    private final AtomicBoolean mIsReady = new AtomicBoolean(false);

    /**
     * Setting false only stops tasks from running at once. The queue is copied and cleared under
     * the lock but run outside it, so a task that calls safeExecute again does not block on the
     * lock.
     */
    public void setReady(boolean ready) {
        mIsReady.set(ready);
        if (ready) {
            final ArrayList<Runnable> pending;
            synchronized (lock) {
                pending = new ArrayList<>(mPendingTasks);
                mPendingTasks.clear();
            }
            for (Runnable runnable : pending) {
                runnable.run();
            }
        }
    }

    public void safeExecute(Runnable runnable) {
        if (mIsReady.get()) {
            runnable.run();
        } else {
            synchronized (lock) {
                // Checked again under the lock, so a task can't be queued after setReady(true)
                // has drained the queue.
                if (!mIsReady.get()) {
                    mPendingTasks.add(runnable);
                    return;
                }
            }
            runnable.run();
        }
    }

    public boolean isReady() {
        return mIsReady.get();
    }
}
