/*
 * Runs network tasks on one shared thread pool whose waiting queue is ordered by task priority,
 * with an optional per-gateway serial lane on top. execute(gatewayId, task) puts the task behind
 * earlier tasks of the same gateway, and each wrapper hands on the next one only when its task
 * ends, so one gateway's tasks run one at a time and in order. executeOnExecutor skips the lanes
 * and goes straight to the pool. The gateway map and the cancel paths hold the manager's own lock,
 * which GatewayExecuteTask also uses for its thread and finished state, while each lane's queue is
 * guarded by the lane's own lock.
 */
package com.mirilin.lib.internal.gateway.operation.execute;

import android.os.Handler;
import android.os.Looper;

import com.mirilin.lib.internal.conn.ConnectionBuilder;
import com.mirilin.lib.internal.gateway.operation.IOperationCallback;
import com.mirilin.lib.parser.Parser;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecuteManager {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Keeps the core thread count between 2 and 4: with 8 processors min(7, 4) gives 4, and with 2
     * processors min(1, 4) gives 1, which max raises to 2.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    /**
     * The work queue is an unbounded PriorityBlockingQueue, so ThreadPoolExecutor queues new tasks
     * once the core threads are busy and adds threads past the core count only when an offer to
     * the queue fails.
     */
    private static final int MAXIMUM_POOL_SIZE = 10;
    private static final int KEEP_ALIVE_SECONDS = 20;
    private static ExecuteManager mInstance = new ExecuteManager();
    /**
     * Main-looper handler created lazily by createGatewayExecuteTask; the rejection handler also
     * falls back to it, and it stays null until some task is created without a handler of its own.
     */
    private Handler mHandler;
    private final Executor mSerialExecutor = new SerialExecutor();
    private final HashMap<String, SerialExecutor> mGatewayRemoteTaskExecutorMap = new HashMap<>();
    /**
     * Starts with room for 20 entries and grows as needed; the head is the smallest priority
     * value, so URGENT (0) runs before LOWEST (100).
     */
    private final BlockingQueue<Runnable> mTaskPoolWorkQueue = new PriorityBlockingQueue<>(20, new PriorityComparator());
    private final ThreadPoolExecutor mExecuteThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE
            , KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, mTaskPoolWorkQueue, new ExecutionHandler());

    private ExecuteManager() {

    }

    public static ExecuteManager getInstance() {
        return mInstance;
    }

    /**
     * Interrupts threads recorded on ExecuteRunnable entries found in the pool queue, then empties
     * every gateway lane and forgets all of them, so the next execute for any gateway builds a
     * fresh lane. Entries in the pool queue are not removed here.
     */
    public void cancelAll() {
        Runnable[] taskQueue = new Runnable[mTaskPoolWorkQueue.size()];
        /*
         * Populates the array with the Runnables in the queue
         */
        mTaskPoolWorkQueue.toArray(taskQueue);
        int taskQueueLength = taskQueue.length;
        synchronized (this) {
            for (int taskQueueIndex = 0; taskQueueIndex < taskQueueLength; taskQueueIndex++) {
                Runnable thisTask = taskQueue[taskQueueIndex];
                Thread thisThread = null;
                if (thisTask instanceof ExecuteRunnable) {
                    thisThread = ((ExecuteRunnable) thisTask).mThread;
                }
                if (thisThread != null) {
                    thisThread.interrupt();
                }
            }

            for (SerialExecutor serialExecutor : mGatewayRemoteTaskExecutorMap.values()) {
                // A wrapper that is already in the pool keeps going, and when it finishes, its
                // scheduleNext finds the old lane empty.
                serialExecutor.clear();
            }
            mGatewayRemoteTaskExecutorMap.clear();
        }
    }

    /**
     * The task keeps the caller's handler if one is given, otherwise the shared main-looper
     * handler. Creating the task does not start it; nothing runs until execute or
     * executeOnExecutor is called.
     */
    public GatewayExecuteTask createGatewayExecuteTask(String gatewayId, ConnectionBuilder builder,
                                                       IOperationCallback callback, ConnectionBuilder.UploadCallback uploadCallback,
                                                       File file, Parser parser, Handler handler) {
        GatewayExecuteTask gatewayExecuteTask;
        if (handler != null) {
            gatewayExecuteTask = new GatewayExecuteTask(gatewayId, builder, callback, uploadCallback,
                    file, parser, handler);
        } else {
            if (mHandler == null)
                mHandler = new Handler(Looper.getMainLooper());
            gatewayExecuteTask = new GatewayExecuteTask(gatewayId, builder, callback, uploadCallback,
                    file, parser, mHandler);
        }
        return gatewayExecuteTask;
    }

    /**
     * Looking up and creating the lane under the manager lock means two callers with a new gateway
     * id share one lane. The same object is returned so the caller can cancel it later.
     */
    public <T extends TaskRunnableBasic> T execute(String gatewayId, T taskRunnableBasic) {
        synchronized (this) {
            SerialExecutor serialExecutor = mGatewayRemoteTaskExecutorMap.get(gatewayId);
            if (serialExecutor == null) {
                serialExecutor = new SerialExecutor();
                mGatewayRemoteTaskExecutorMap.put(gatewayId, serialExecutor);
            }
            serialExecutor.execute(taskRunnableBasic);
        }
        return taskRunnableBasic;
    }

    /**
     * Tasks sent here bypass the lanes, so they can run in parallel with each other and with lane
     * tasks, ordered only by priority in the pool queue.
     */
    public <T extends TaskRunnableBasic> T executeOnExecutor(T taskRunnableBasic) {
        mExecuteThreadPool.execute(taskRunnableBasic);
        return taskRunnableBasic;
    }

    /**
     * Anything submitted through this service shares the threads, the priority queue and the
     * rejection handler; submit wraps work in a FutureTask, which the comparator ranks equal to
     * everything.
     */
    public ExecutorService getExecutorService() {
        return mExecuteThreadPool;
    }

    /**
     * Interrupts the task's thread if it is running and drops it from the pool queue if it is
     * still waiting there. A task sent through execute(gatewayId, task) waits as its gateway's
     * wrapper, in the serial queue or, once handed on, in the pool queue; that wrapper is dropped.
     */
    public void stopExecute(GatewayExecuteTask gatewayExecuteTask) {
        if (gatewayExecuteTask != null) {
            synchronized (this) {
                // Read under the manager lock, which setCurrentThread also takes, so this is the
                // thread most recently stored by the worker.
                Thread currentThread = gatewayExecuteTask.getCurrentThread();

                if (null != currentThread) {
                    currentThread.interrupt();
                }

                SerialExecutor serialExecutor = mGatewayRemoteTaskExecutorMap.get(gatewayExecuteTask.getGatewayId());
                if (serialExecutor != null) {
                    // The same lock as scheduleNext, which a finishing task calls on a pool thread.
                    synchronized (serialExecutor) {
                        Iterator<Runnable> iterator = serialExecutor.mTasks.iterator();
                        while (iterator.hasNext()) {
                            if (((SerialExecutor.SerialTask) iterator.next()).mTask == gatewayExecuteTask) {
                                iterator.remove();
                            }
                        }
                        // A wrapper taken back from the pool queue never runs its finally block,
                        // so the next one is handed on here.
                        if (serialExecutor.mActive != null
                                && ((SerialExecutor.SerialTask) serialExecutor.mActive).mTask == gatewayExecuteTask
                                && mExecuteThreadPool.remove(serialExecutor.mActive)) {
                            serialExecutor.scheduleNext();
                        }
                    }
                }
            }
            // This covers a task sent through executeOnExecutor, which waits in the pool queue
            // without a wrapper; for a lane task it finds nothing.
            mExecuteThreadPool.remove(gatewayExecuteTask);
        }
    }

    /**
     * Each queued pool task of this gateway, and each task waiting in its serial queue, gets
     * onError(-1, ...) before it is removed. The queue iterator is weakly consistent and supports
     * remove().
     */
    public void stopExecute(String gatewayId) {
        synchronized (this) {
            Runnable[] taskQueue = new Runnable[mTaskPoolWorkQueue.size()];
            /*
             * Populates the array with the Runnables in the queue
             */
            mTaskPoolWorkQueue.toArray(taskQueue);

            synchronized (this) {
                Iterator<Runnable> iterator = mTaskPoolWorkQueue.iterator();

                while (iterator.hasNext()) {
                    Runnable runnable = iterator.next();
                    // A gateway's serial queue hands the pool its wrapper, not the task itself.
                    if (runnable instanceof SerialExecutor.SerialTask) {
                        runnable = ((SerialExecutor.SerialTask) runnable).mTask;
                    }
                    if (runnable instanceof GatewayExecuteTask) {
                        GatewayExecuteTask task = (GatewayExecuteTask) runnable;
                        if (gatewayId.equals(task.getGatewayId())) {
                            Thread thisThread = task.getCurrentThread();
                            // 呼叫 Cancel 的 callback
                            if (task.getCallback() != null) {
                                // onError is called directly on the thread calling stopExecute,
                                // not posted to the task's handler.
                                task.getCallback().onError(-1, new Exception("force stop this task"));
                            }
                            if (null != thisThread) {
                                thisThread.interrupt();
                            }
                            // When the entry is a wrapper, removing it means its finally block
                            // never runs, so that wrapper does not hand on the lane's next task;
                            // the lane is drained below instead.
                            iterator.remove();
                        }
                    }
                }

                SerialExecutor serialExecutor = mGatewayRemoteTaskExecutorMap.get(gatewayId);
                if (serialExecutor != null) {
                    // The same lock as scheduleNext, which a finishing task calls on a pool thread.
                    synchronized (serialExecutor) {
                        // Polling until the queue is empty leaves mActive null, so the next
                        // execute for this gateway hands its task to the pool straight away.
                        while ((serialExecutor.mActive = serialExecutor.mTasks.poll()) != null) {
                            Runnable queuedTask = ((SerialExecutor.SerialTask) serialExecutor.mActive).mTask;
                            if (queuedTask instanceof GatewayExecuteTask) {
                                GatewayExecuteTask activeTask = (GatewayExecuteTask) queuedTask;
                                // 呼叫 Cancel 的 callback
                                if (activeTask.getCallback() != null) {
                                    activeTask.getCallback().onError(-1, new Exception("force stop this task"));
                                }
                            }
                        }
                        serialExecutor.clear();
                    }
                }
            }
        }
    }

    /**
     * Holds one gateway's waiting wrappers plus at most one active wrapper in the pool. execute,
     * scheduleNext and clear synchronize on the instance, as the stopExecute blocks do; a non-null
     * mActive means a wrapper is queued or running in the pool.
     */
    private class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> mTasks = new ArrayDeque<>();
        Runnable mActive;

        private synchronized void clear() {
            mTasks.clear();
        }

        @Override
        public synchronized void execute(final Runnable r) {
            mTasks.offer(new SerialTask(r));
            // Only an idle lane starts work itself; otherwise the active wrapper's finally block
            // picks up the new task.
            if (mActive == null) {
                scheduleNext();
            }
        }

        synchronized void scheduleNext() {
            if ((mActive = mTasks.poll()) != null) {
                mExecuteThreadPool.execute(mActive);
            }
        }

        /**
         * The wrapper that is queued here and handed to the pool. It keeps the task it runs, so
         * stopExecute can tell whose it is.
         */
        private class SerialTask implements Runnable {
            final Runnable mTask;

            SerialTask(Runnable task) {
                mTask = task;
            }

            public void run() {
                try {
                    mTask.run();
                } finally {
                    // Called in finally so the next task is handed on even when this task throws.
                    scheduleNext();
                }
            }
        }
    }

    /**
     * Ranks tasks by priority value, smaller first. If either side is not a TaskRunnableBasic, as
     * with lane wrappers and FutureTasks, it returns 0 and that pair is left in whatever order the
     * heap gives.
     */
    private static class PriorityComparator implements Comparator<Runnable> {
        @Override
        public int compare(Runnable r1, Runnable r2) {
            if (r1 instanceof TaskRunnableBasic && r2 instanceof TaskRunnableBasic) {
                return Integer.compare(((TaskRunnableBasic) r1).getPriority().getValue(),
                        ((TaskRunnableBasic) r2).getPriority().getValue());
            } else {
                return 0;
            }
        }
    }

    /**
     * Only a GatewayExecuteTask passed straight to the pool gets onError(-1,
     * RejectedExecutionException); lane wrappers and other runnables are dropped without any
     * callback.
     */
    private final class ExecutionHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(final Runnable r, final ThreadPoolExecutor executor) {
            if (r instanceof GatewayExecuteTask) {
                GatewayExecuteTask gatewayExecuteTask = (GatewayExecuteTask) r;
                final IOperationCallback callback = gatewayExecuteTask.getCallback();
                Handler handler = gatewayExecuteTask.getHandler();
                if (handler == null)
                    handler = mHandler;
                if (callback != null) {
                    // The callback is posted only while the looper's thread is alive, since a post
                    // to a dead looper is not delivered; otherwise it runs on the thread whose
                    // submission was rejected.
                    if (handler != null && handler.getLooper().getThread().isAlive()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                invokeErrorCallback(callback, r, executor);
                            }
                        });
                    } else {
                        invokeErrorCallback(callback, r, executor);
                    }
                }
            }
        }

        private void invokeErrorCallback(IOperationCallback callback, Runnable runnable, ThreadPoolExecutor executor) {
            callback.onError(-1, new RejectedExecutionException("Task " + runnable.toString() +
                    " rejected from " + executor.toString()));
        }
    }
}
