/*
 * Runs a Callable on a worker thread and hands its outcome back to a thread waiting on a shared
 * condition. The result, lock, flag and condition all belong to the caller and are shared with it.
 * The waiter must read doRun, and wait on the condition, while holding the same lock.
 */
package app.reader.ui;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs a task for a caller waiting in CertificateBundle.runWithTimeout: stores the result, then
 * clears doRun and signals under the lock. A task that throws leaves the result null.
 */
public final class RequestRunnable implements Runnable {
    public final AtomicReference<Object> result;
    public final Callable<?> task;
    public final ReentrantLock lock;
    public final AtomicBoolean doRun;
    public final Condition condition;

    public RequestRunnable(AtomicReference<Object> result, Callable<?> task, ReentrantLock lock, AtomicBoolean doRun, Condition condition) {
        this.result = result;
        this.task = task;
        this.lock = lock;
        this.doRun = doRun;
        this.condition = condition;
    }

    @Override
    public void run() {
        try {
            // The result is stored before the flag is cleared, so when the waiter sees doRun as
            // false the value is already there.
            result.set(task.call());
        } catch (Exception e) {
            // the waiting caller gets null
        }
        // Both clearing the flag and signalling happen under the lock. A waiter that checks doRun
        // under that lock therefore either sees false or is already waiting and gets woken; it
        // cannot miss the signal.
        lock.lock();
        try {
            doRun.set(false);
            // signal wakes only one waiter. The design assumes that a single caller waits on each
            // condition.
            condition.signal();
        } finally {
            lock.unlock();
        }
    }
}
