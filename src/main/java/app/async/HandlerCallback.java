/*
 * Message 1 cancels any pending message 0 and posts a new one IDLE_MILLIS later, so quitIfIdle
 * runs only once ten seconds pass after the last task. The timer reset reads thread.items while
 * holding the lock on thread.callback.
 */
package app.async;

import android.os.Handler;
import android.os.Message;

import app.verify.CertificateBundle;

/**
 * The font thread's message handler: message 1 runs its Runnable and restarts the idle timer,
 * message 0 (the timer) quits the thread if nothing is queued.
 */
public final class HandlerCallback implements Handler.Callback {
    /** How long the thread stays after its last task. */
    public static final int IDLE_MILLIS = 10000;

    public final CertificateBundle thread;

    public HandlerCallback(CertificateBundle thread) {
        this.thread = thread;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                thread.quitIfIdle();
                return true;
            case 1:
                ((Runnable) msg.obj).run();
                // The task runs before the lock is taken, so the lock is held only for the timer
                // reset.
                synchronized (thread.callback) {
                    // null when quitIfIdle was called from elsewhere while the task ran
                    Handler handler = (Handler) thread.items;
                    if (handler != null) {
                        handler.removeMessages(0);
                        handler.sendMessageDelayed(handler.obtainMessage(0), IDLE_MILLIS);
                    }
                }
                return true;
            default:
                // Returning false lets the Handler pass other message codes on to its own
                // handleMessage.
                return false;
        }
    }
}
