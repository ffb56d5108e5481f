/*
 * Runs request work off the main thread for callers identified by a receiver UUID, and posts each
 * result or IOException back to the main looper. A caller attaches its id, calls enqueue to get a
 * RequestBuilder, sets a consumer and a handler, then calls execute, which hands the task to the
 * least busy QueueThread. The attached set is checked before the work runs and again before any
 * callback is posted, so detaching an id drops both its waiting work and its finished results.
 */
package lu.bribevan.validator.runtime;

import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lu.bribevan.validator.app.CNSValidatorApp;

public final class ProcessQueue {

    public static final int DEFAULT_EXECUTION_THREADS_COUNT = 5;

    private static ProcessQueue sharedInstance;
    /**
     * Ids that may receive callbacks; attachReceiver, isAttached and detachReceiver all guard it
     * with mapsLock.
     */
    private final HashSet<UUID> receivers = new HashSet<>();
    private final ReadWriteLock mapsLock = new ReentrantReadWriteLock();
    /**
     * Upper bound on the size of executionThreads, fixed at construction.
     */
    private final int executionThreadCount;
    private final ArrayList<QueueThread> executionThreads;

    public ProcessQueue(int executionThreads) {
        super();

        // Math.max keeps the cap at least DEFAULT_EXECUTION_THREADS_COUNT: asking for 2 still
        // allows 5 threads, while asking for 8 allows 8.
        this.executionThreadCount = Math.max(executionThreads, DEFAULT_EXECUTION_THREADS_COUNT);
        this.executionThreads = new ArrayList<>(executionThreads);

        // Only one thread starts here; getThread adds more on demand until the cap is reached.
        this.executionThreads.add(createExecutionThread());
    }

    public static ProcessQueue sharedQueue() {

        if (sharedInstance == null)
            sharedInstance = new ProcessQueue(DEFAULT_EXECUTION_THREADS_COUNT);

        return sharedInstance;
    }

    /**
     * Returns false and changes nothing when the id is already attached, so a second attach of the
     * same id reports false.
     */
    public final boolean attachReceiver(UUID receiverId) {

        boolean added = false;

        mapsLock.writeLock().lock();
        {
            if (!receivers.contains(receiverId)) {
                receivers.add(receiverId);
                added = true;
            }
        }
        mapsLock.writeLock().unlock();

        return added;
    }

    public final boolean isAttached(UUID receiverId) {

        boolean isAttached = false;

        mapsLock.writeLock().lock();
        {
            isAttached = receivers.contains(receiverId);
        }
        mapsLock.writeLock().unlock();

        return isAttached;
    }

    /**
     * Returns true only if the id was present; after that, queued tasks for it skip their work and
     * post no callbacks.
     */
    public final boolean detachReceiver(UUID receiverId) {

        boolean removed = false;

        mapsLock.writeLock().lock();
        {
            removed = receivers.remove(receiverId);
        }
        mapsLock.writeLock().unlock();

        return removed;
    }

    private QueueThread createExecutionThread() {

        QueueThread executionThread = new QueueThread();
        executionThread.start();
        return executionThread;
    }

    /**
     * Picks the thread with the fewest pending tasks and stops early at one with none. If even
     * that thread is busy and the pool is under the cap, a new thread is started and used instead.
     * For example, pending counts 2 and 1 with a cap of 5 yield a third, fresh thread, while five
     * busy threads yield the one with the lowest count.
     */
    private QueueThread getThread() {

        QueueThread thread = executionThreads.get(0);

        for (int i = 1; i < executionThreads.size(); i++) {

            QueueThread iThread = executionThreads.get(i);
            if (iThread.getPendingCount() < thread.getPendingCount())
                thread = iThread;

            if (thread.getPendingCount() == 0)
                break;
        }

        if (thread.getPendingCount() != 0) {
            if (executionThreads.size() < executionThreadCount) {
                thread = createExecutionThread();
                executionThreads.add(thread);
            }
        }

        return thread;
    }

    /**
     * Throws IllegalArgumentException for an id that isn't attached and NullPointerException for a
     * null supplier; nothing runs until execute is called on the returned builder.
     */
    public <T> RequestBuilder<T> enqueue(UUID receiverId, ResponseSupplier<T> supplier) throws IllegalArgumentException {

        if (!isAttached(receiverId))
            throw new IllegalArgumentException("Receiver " + receiverId + " is not attached");

        return new RequestBuilder<T>(this, receiverId, Objects.requireNonNull(supplier));
    }

    public final static class RequestBuilder<T> {

        final ProcessQueue owner;
        final UUID receiverId;
        final ResponseSupplier<T> supplier;
        ResponseConsumer<T> consumer;
        ResponseHandler handler;

        RequestBuilder(ProcessQueue owner, UUID receiverId, ResponseSupplier<T> supplier) {

            this.owner = owner;
            this.receiverId = receiverId;
            this.supplier = supplier;
        }

        public RequestBuilder<T> consume(ResponseConsumer<T> consumer) {

            this.consumer = consumer;
            return this;
        }

        public RequestBuilder<T> handle(ResponseHandler handler) {

            this.handler = handler;
            return this;
        }

        /**
         * The consumer and handler fields are read when the task runs on the queue thread, not
         * when execute is called.
         */
        public void execute() {

            owner.getThread().pushOnQueue(() -> {

                // Skips the supplier entirely if the receiver was detached while the task waited
                // in the queue.
                if (!owner.isAttached(receiverId))
                    return;

                try {
                    // Runs on the queue thread; only an IOException is routed to the handler.
                    T response = supplier.get();
                    if (owner.isAttached(receiverId) && consumer != null) {
                        // A Handler on the main looper delivers the result on the UI thread; the
                        // attach check just before it drops results for receivers detached during
                        // the work.
                        new Handler(CNSValidatorApp.getContext().getMainLooper()).post(() -> consumer.accept(response));
                    }
                } catch (IOException e) {
                    if (owner.isAttached(receiverId) && handler != null) {
                        new Handler(CNSValidatorApp.getContext().getMainLooper()).post(() -> handler.handle(e));
                    }
                }
            });
        }
    }
}
