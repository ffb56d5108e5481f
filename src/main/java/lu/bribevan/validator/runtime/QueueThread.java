/*
 * A HandlerThread that runs queued Runnables one at a time on its own looper and counts how many
 * are still waiting, a count ProcessQueue uses to balance load. start must be called before
 * pushOnQueue, because the handler is created there.
 */
package lu.bribevan.validator.runtime;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.Date;

final class QueueThread extends HandlerThread {

    private QueueHandler handler;
    private int pendingCount;

    QueueThread(final int priority) {
        // The timestamp gives distinct names to threads created in different milliseconds.
        super("QueueThread: " + new Date().getTime(), priority);
        handler = null;
        pendingCount = 0;
    }

    QueueThread() {
        this(0);
    }

    @Override
    public synchronized final void start() {

        super.start();
        // Created after super.start, because getLooper waits until the new thread's looper exists.
        handler = new QueueHandler(this);
    }

    @Override
    public boolean quit() {
        return super.quit();
    }

    public synchronized final Message pushOnQueue(final Runnable runnable) {

        final Message message = handler.obtainMessage();
        message.obj = runnable;
        // The hash code doubles as the message's what value, so cancelMessage can match the
        // message by both what and object.
        message.what = runnable.hashCode();
        pendingCount++;

        handler.sendMessage(message);

        return message;
    }

    public final void cancelMessage(final Message message) {
        handler.removeMessages(message.what, message.obj);
    }

    private void doRun(final Runnable runnable) {
        // Decremented before running, so a task in progress no longer counts as pending. The task
        // runs outside the lock, so pushOnQueue and getPendingCount don't wait for it.
        synchronized (this) {
            pendingCount--;
        }
        runnable.run();
    }

    public synchronized final int getPendingCount() {
        return pendingCount;
    }

    private static final class QueueHandler extends Handler {

        final QueueThread queue;

        QueueHandler(final QueueThread queue) {

            super(queue.getLooper());
            this.queue = queue;
        }

        @Override
        public void handleMessage(final Message message) {

            if (message.obj == null)
                throw new RuntimeException("Invalid message data object");

            queue.doRun((Runnable) message.obj);
        }
    }
}
