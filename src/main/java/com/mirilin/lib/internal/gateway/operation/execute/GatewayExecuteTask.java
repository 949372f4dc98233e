/*
 * Holds everything one gateway request needs and runs it by delegating to an ExecuteRunnable built
 * in the constructor. Its thread and finished flag are set by that runnable and guarded by the
 * ExecuteManager singleton's monitor, the same lock the manager's cancel paths take. cancel hands
 * the task to stopExecute unless it has already finished.
 */
package com.mirilin.lib.internal.gateway.operation.execute;

import android.os.Handler;

import com.mirilin.lib.internal.conn.ConnectionBuilder;
import com.mirilin.lib.internal.gateway.operation.IOperationCallback;
import com.mirilin.lib.parser.Parser;

import java.io.File;

/**
 * Executor 的相關工作項目
 */
public class GatewayExecuteTask implements ExecuteRunnable.TaskRunnableExecuteMethods {
    private final String mGatewayId;
    private IOperationCallback callback;
    private ConnectionBuilder.UploadCallback uploadCallback;
    private File file;
    private Parser parser;
    private ConnectionBuilder builder;
    private Handler mHandler;

    protected Runnable mExecuteRunnable;

    /**
     * Static and reassigned by every constructor call, always to the same singleton; the lock in
     * the accessors below is taken on it.
     */
    private static ExecuteManager sExecuteManager;

    private Thread mCurrentThread;

    //标记是否已完成
    private boolean isRunnableFinished;

    public GatewayExecuteTask(String gatewayId, ConnectionBuilder builder, IOperationCallback callback,
                              ConnectionBuilder.UploadCallback uploadCallback, File file,
                              Parser parser, Handler handler) {
        mGatewayId = gatewayId;
        this.callback = callback;
        this.uploadCallback = uploadCallback;
        this.file = file;
        this.parser = parser;
        this.builder = builder;
        mHandler = handler;

        //创建 Execute Runnable
        mExecuteRunnable = new ExecuteRunnable(this);
        //获得 ExecuteManager
        sExecuteManager = ExecuteManager.getInstance();
    }

    /**
     * A finished task is skipped; otherwise stopExecute interrupts its thread and removes it from
     * its lane or from the pool queue.
     */
    public void cancel() {
        if (!isRunnableFinished) {
            sExecuteManager.stopExecute(this);
        }
    }

    public IOperationCallback getCallback() {
        return callback;
    }

    public ConnectionBuilder getConnectionBuilder() {
        return builder;
    }

    public Thread getCurrentThread() {
        synchronized (sExecuteManager) {
            return mCurrentThread;
        }
    }

    public File getFile() {
        return file;
    }

    public String getGatewayId() {
        return mGatewayId;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public Parser getParser() {
        return parser;
    }

    /**
     * Every gateway task is URGENT, value 0, so it sorts ahead of other TaskRunnableBasic entries
     * in the pool queue.
     */
    public TaskRunnableBasic.TaskPriority getPriority() {
        return TaskRunnableBasic.TaskPriority.URGENT;
    }

    public ConnectionBuilder.UploadCallback getUploadCallback() {
        return uploadCallback;
    }

    @Override
    public void run() {
        mExecuteRunnable.run();
    }

    public void setCurrentThread(Thread thread) {
        synchronized (sExecuteManager) {
            mCurrentThread = thread;
        }
    }

    public void setExecuteThread(Thread currentThread) {
        setCurrentThread(currentThread);
    }

    public void setFinished(boolean isFinished) {
        synchronized (sExecuteManager) {
            isRunnableFinished = isFinished;
        }
    }

    /**
     * code holds the HTTP status, or 0 if none was read; result is set on success and err on
     * failure, and handleCallback checks err first.
     */
    public static class Result<T> {
        public T result;
        public Exception err;
        public int code;
    }
}
