/*
 * Performs one HTTP request for a task and reports either the parsed body or an error to the
 * task's callback. The constructor copies the callback, file, parser, builder and handler from the
 * task once. run records its thread on the task, builds the connection and maps the status code to
 * a result or an error. handleCallback then delivers that through the handler and marks the task
 * finished. An interrupt seen before connecting or at delivery ends the run without any callback.
 */
package com.mirilin.lib.internal.gateway.operation.execute;

import android.os.Handler;

import com.google.gson.JsonParseException;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.conn.ConnectionBuilder;
import com.mirilin.lib.internal.gateway.operation.IOperationCallback;
import com.mirilin.lib.parser.Parser;
import com.mirilin.lib.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.xmlpull.v1.XmlPullParserException;

public class ExecuteRunnable implements Runnable {
    //Executor 的参数
    protected final IOperationCallback callback;
    protected final ConnectionBuilder.UploadCallback uploadCallback;
    protected final File file;
    protected final Parser parser;
    protected final ConnectionBuilder connBuilder;
    protected final Handler mHandler;
    //执行 Execute 的 Task
    protected final TaskRunnableExecuteMethods mExecuteTask;
    //运行中的 Thread
    public Thread mThread;

    public ExecuteRunnable(TaskRunnableExecuteMethods executeTask) {
        //设置 Execute Task
        mExecuteTask = executeTask;
        //保存当前载入的参数
        callback = mExecuteTask.getCallback();
        uploadCallback = mExecuteTask.getUploadCallback();
        file = mExecuteTask.getFile();
        parser = mExecuteTask.getParser();
        connBuilder = mExecuteTask.getConnectionBuilder();
        mHandler = mExecuteTask.getHandler();
    }

    /**
     * Thread.interrupted also clears the flag, so the pool thread is clean for its next task. A
     * null r comes only from run's no-callback path, where callback is also null, so nothing is
     * called.
     */
    protected void handleCallback(final GatewayExecuteTask.Result r) {
        //判断是否已中断
        if (Thread.interrupted()) {
            mExecuteTask.setFinished(true);
            //直接跳出
            return;
        } else if (r != null && r.err != null) {
            //呼叫 onError
            if (callback != null) {
                // Posting keeps callbacks on the handler's looper thread; if that thread is dead,
                // the callback runs here on the pool thread.
                if (mHandler != null && mHandler.getLooper().getThread().isAlive()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(r.code, r.err);
                        }
                    });
                } else {
                    callback.onError(r.code, r.err);
                }
            }
        } else {
            //呼叫 onResult
            if (callback != null) {
                if (mHandler != null && mHandler.getLooper().getThread().isAlive()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(r.result);
                        }
                    });
                } else {
                    callback.onResult(r.result);
                }
            }
        }
        //設定完成
        mExecuteTask.setFinished(true);
    }

    //进行 Execute 工作
    @Override
    public void run() {
        LogUtil.LOGD("executeRunnable", "run !!!, parser: " + parser.toString());

        // Marks the task unfinished, so cancel goes on to stopExecute while the request is in
        // flight.
        mExecuteTask.setFinished(false);
        //保存当前的 Thread
        mThread = Thread.currentThread();
        mExecuteTask.setExecuteThread(mThread);

        GatewayExecuteTask.Result result = new GatewayExecuteTask.Result();
        HttpURLConnection conn = null;
        try {
            // With no callback there is nobody to report to, so no request is made and the task is
            // only marked finished.
            if (callback == null) {
                handleCallback(null);
                return;
            }
            if (file != null)
                connBuilder.setBody(file);

            //判断是否已中断
            if (Thread.interrupted()) {
                mExecuteTask.setFinished(true);
                //直接跳出
                return;
            }
            conn = connBuilder.build(uploadCallback);
            int response = conn.getResponseCode();
            result.code = response;
            // For example, a 401 or 403 keeps that code with UnauthorizedException, and a 503
            // gives ServiceUnavailableException, without reading the body. For 404, getInputStream
            // throws and the IOException catch below handles it, so the code stays 404.
            if (response == HttpURLConnection.HTTP_UNAUTHORIZED || response == HttpURLConnection.HTTP_FORBIDDEN) {
                result.result = null;
                result.err = new NDGateway.UnauthorizedException();
            } else if (response == HttpURLConnection.HTTP_UNAVAILABLE) {
                result.result = null;
                result.err = new NDGateway.ServiceUnavailableException();
            } else {
                InputStream ins = conn.getInputStream();
                result.result = parser.parse(ins);
            }
            conn.disconnect();
            // already disconnected, the finally block must not disconnect again
            conn = null;
        } catch (XmlPullParserException e) {
            result.result = null;
            result.err = new XmlPullParserException(e.getMessage());
            e.printStackTrace();
        } catch (JsonParseException e) {
            result.result = null;
            result.err = new JsonParseException(e);
        } catch (IOException e) {
            result.result = null;
            result.err = new IOException(e);
        } catch (Exception e) {
            result.result = null;
            result.err = new Exception(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        handleCallback(result);
    }

    //執行相關的 Task
    public interface TaskRunnableExecuteMethods extends TaskRunnableBasic {
        IOperationCallback getCallback();

        ConnectionBuilder.UploadCallback getUploadCallback();

        void setExecuteThread(Thread currentThread);

        File getFile();

        Parser getParser();

        ConnectionBuilder getConnectionBuilder();

        Handler getHandler();

        void setFinished(boolean isFinished);
    }
}
