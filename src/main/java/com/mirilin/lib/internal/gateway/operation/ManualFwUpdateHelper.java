/*
 * Fetches gateway firmware images into the app's external cache and can then push an image to a
 * gateway, reporting states and percent progress through the caller's callback on a handler, or on
 * the main looper when none is given. update chains a role check, the gateway's firmware info,
 * archive lookup, then a cached file or a fresh download, then the upload. download stops once the
 * file is cached, and uploadToGateway sends a caller-given file after a version check. One
 * isCanceled flag is shared by every stage: cancel sets it and stops the live download or upload
 * task, and each stage checks it before reporting.
 */
package com.mirilin.lib.internal.gateway.operation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonSyntaxException;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGateway.CancelableTask;
import com.mirilin.lib.gateway.NDGateway.INDGatewayFirmwareDownloadCallback;
import com.mirilin.lib.gateway.NDGateway.INDGatewayFirmwareProgressCallback;
import com.mirilin.lib.gateway.NDGateway.INDGatewayFirmwareUpdateCallback;
import com.mirilin.lib.gateway.NDGateway.UnauthorizedException;
import com.mirilin.lib.gateway.NDGatewayFWVersion;
import com.mirilin.lib.internal.conn.ConnectionBuilder;
import com.mirilin.lib.internal.conn.ConnectionBuilder.UploadCallback;
import com.mirilin.lib.internal.conn.SecurityConnectionBuilder;
import com.mirilin.lib.internal.gateway.impl.base.NDHttpGateway;
import com.mirilin.lib.internal.gateway.operation.execute.ExecuteRunnable;
import com.mirilin.lib.internal.gateway.operation.execute.GatewayExecuteTask;
import com.mirilin.lib.parser.Parser;
import com.mirilin.lib.parser.Result.ArchiveResponse;
import com.mirilin.lib.parser.Result.FirmwareInfo;
import com.mirilin.lib.utils.FileUtil;
import com.mirilin.lib.utils.LogUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import static com.mirilin.lib.gateway.NDGateway.INDGatewayFirmwareProgressCallback.State.CANCELED;
import static com.mirilin.lib.gateway.NDGateway.INDGatewayFirmwareProgressCallback.State.CHECKING_FW_VERSION;
import static com.mirilin.lib.gateway.NDGateway.INDGatewayFirmwareProgressCallback.State.DOWNLOADING;
import static com.mirilin.lib.gateway.NDGateway.INDGatewayFirmwareProgressCallback.State.FINISHED;
import static com.mirilin.lib.gateway.NDGateway.INDGatewayFirmwareProgressCallback.State.LATEST_VERSION;
import static com.mirilin.lib.gateway.NDGateway.INDGatewayFirmwareProgressCallback.State.VERIFYING_ROLE;

/**
 * Holds at most one running download task and one upload task; update cancels whatever is running
 * before it starts, and each public entry point returns this so the caller can cancel later.
 */
public final class ManualFwUpdateHelper implements CancelableTask {
    /**
     * Set by onArchiveInfoGot when a download starts; cancel cancels it and drops the reference.
     */
    private DownloadTask downloadTask;
    /**
     * Set when FileOperationCallback starts the upload to the gateway; cancel cancels it and drops
     * the reference.
     */
    private GatewayExecuteTask fwUpdateTask;
    private Context context;
    /**
     * Read by the download loop on its worker thread and by posted callbacks; set by cancel and
     * reset to false at the start of download, update and uploadToGateway.
     */
    private boolean isCanceled = false;

    private String TAG = "ManualFwUpdateHelper";

    public ManualFwUpdateHelper(Context context) {
        this.context = context;
    }

    /**
     * Builds a task that streams archive.url into the cache; weight is the share of the 0..100
     * progress range the download fills, so a download followed by an upload passes 0.5 and
     * download alone passes 1.
     */
    private DownloadTask createDownloadTask(String gatewayId, final ArchiveResponse archive, final INDGatewayFirmwareProgressCallback callback, IOperationCallback<File> readerCallback, Handler handler, float weight) {
        return new DownloadTask(gatewayId, archive.version, new SecurityConnectionBuilder(archive.url), readerCallback, new UploadCallback() {
            @Override
            public boolean isCanceled() {
                // Every call that finds the flag set posts one more CANCELED state, so a caller
                // that polls repeatedly after a cancel gets repeated CANCELED notifications.
                if (isCanceled) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            callback.onStateUpdated(INDGatewayFirmwareProgressCallback.State.CANCELED);
                        }
                    };
                    if (handler == null) {
                        new Handler(Looper.getMainLooper()).post(r);
                    } else {
                        handler.post(r);
                    }
                }
                return isCanceled;
            }

            @Override
            public void onProgress(long progressValue) {
                // archive.size is parsed as a byte count and divided by weight. With size "1000",
                // weight 0.5 and 250 bytes received: 250 / (1000 / 0.5) * 100 = 12.5, cast to 12,
                // so a full download reaches 50.
                double result = progressValue / (Double.parseDouble(archive.size)/weight) * 100f;
                final int progress = (int) result;
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        callback.onProgressUpdated(progress);
                        LogUtil.LOGD(TAG, "download Task: " + progress);
                    }
                };
                // A null handler means each progress post gets a new main-looper Handler.
                if (handler == null) {
                    new Handler(Looper.getMainLooper()).post(r);
                } else {
                    handler.post(r);
                }
            }
        }, null, null, handler);
    }

    /**
     * Receives the firmware file, either freshly downloaded or taken from the cache, and either
     * ends the flow (download only) or starts the upload to the gateway and maps its outcome onto
     * the caller's callback.
     */
    private class FileOperationCallback implements IOperationCallback<File> {

        final NDHttpGateway gateway;
        final String auth;
        final String password;
        final Handler handler;
        final INDGatewayFirmwareProgressCallback callback;
        final float weight;
        final boolean pushToGateway;
        /**
         * lengthRatio and offset place upload progress after the download share. With weight 0.5,
         * lengthRatio is 2 and offset is 50, so upload percent runs 0..50 and is shown as 50..100;
         * with weight 1 they are 1 and 0.
         */
        final double lengthRatio;
        final int offset;

        /**
         * Download-only form: no gateway or credentials, weight 1, and pushToGateway false, so
         * onResult never uploads.
         */
        private FileOperationCallback(INDGatewayFirmwareDownloadCallback callback, Handler handler) {
            this(null, null, null, callback, handler, 1f, false);
        }

        private FileOperationCallback(final NDHttpGateway gateway, final String auth, final String password, final INDGatewayFirmwareProgressCallback callback, Handler handler, float weight, boolean pushToGateway) {
            this.gateway = gateway;
            this.auth = auth;
            this.password = password;
            this.callback = callback;
            // Falls back to a main-looper handler once, so every later post in this object has a
            // target.
            if (handler == null) {
                this.handler = new Handler(Looper.getMainLooper());
            } else {
                this.handler = handler;
            }
            this.weight = weight;
            lengthRatio = 1d / weight;
            offset = 100 - (int)(weight * 100);
            this.pushToGateway = pushToGateway;
        }

        @Override
        public void onError(int code, final Exception e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCanceled) {
                        LogUtil.LOGE(TAG, "fwUpdateTask onError fail: " + e.getMessage());
                        if (callback instanceof INDGatewayFirmwareUpdateCallback) {
                            ((INDGatewayFirmwareUpdateCallback)callback).onUpdateFailed(gateway, e);
                        } else if (callback instanceof INDGatewayFirmwareDownloadCallback) {
                            ((INDGatewayFirmwareDownloadCallback)callback).onDownloadFailed(e);
                        }
                    }
                }
            });
        }

        @Override
        public void onResult(final File result) {
            // Download-only callers get LATEST_VERSION and then FINISHED for any file, fetched or
            // cached.
            if (!pushToGateway) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStateUpdated(INDGatewayFirmwareProgressCallback.State.LATEST_VERSION);
                        callback.onStateUpdated(INDGatewayFirmwareProgressCallback.State.FINISHED);
                    }
                });
                return;
            }
            // UPLOADING is sent straight on the current thread rather than posted, so it may reach
            // the caller on whatever thread delivered the file.
            callback.onStateUpdated(INDGatewayFirmwareProgressCallback.State.UPLOADING);
            // The returned task is stored so cancel can stop the upload while it runs.
            fwUpdateTask = OperationMiriLinSystem.firmwareUpdate(gateway, auth, password, new IOperationCallback<Boolean>() {
                @Override
                public void onError(int code, final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCanceled) {
                                LogUtil.LOGE(TAG, "fwUpdateTask fail: "+e.getMessage());
                                if (callback instanceof INDGatewayFirmwareUpdateCallback) {
                                    ((INDGatewayFirmwareUpdateCallback) callback).onUpdateFailed(gateway, e);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onResult(Boolean success) {
                    // Only Boolean.TRUE counts as success; null or false becomes an "unknown
                    // error" failure unless the flow was canceled.
                    if (success != null && success) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onStateUpdated(FINISHED);
                            }
                        });
                        // After a successful upload, older cached images of the same build family
                        // are removed before gateway.timeout() is called on the gateway.
                        deleteOldCache(result);
                        gateway.timeout();
                    } else {
                        if (!isCanceled) {
                            LogUtil.LOGE(TAG, "fwUpdateTask fail with no reason");
                            if (callback instanceof INDGatewayFirmwareUpdateCallback) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((INDGatewayFirmwareUpdateCallback) callback).onUpdateFailed(gateway, new Exception("unknown error"));
                                    }
                                });
                            }
                        }
                    }
                }
            }, new UploadCallback() {
                @Override
                public boolean isCanceled() {
                    if (ManualFwUpdateHelper.this.isCanceled) {
                        // Like the download callback, each poll that sees the cancel flag posts
                        // another CANCELED state.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onStateUpdated(CANCELED);
                            }
                        });
                    }
                    return ManualFwUpdateHelper.this.isCanceled;
                }

                @Override
                public void onProgress(long progressValue) {
                    // result.length() is read on every progress tick. With a 2000-byte file and
                    // weight 0.5, sending 1000 bytes gives 1000 / (2000 * 2) * 100 = 25, shown as
                    // 75 after the offset.
                    double percentValue = progressValue / (result.length()*lengthRatio) * 100f;
                    final int progress = (int) percentValue;
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // Values of 100 or more are never posted, so the caller sees
                            // completion only through FINISHED.
                            if (progress + offset < 100) {
                                callback.onProgressUpdated(progress + offset);
                            }
                        }
                    };
                    handler.post(r);
                }
            }, result, handler);
        }
    }

    /**
     * Parses this file's name as major.minor.build and deletes cached .BIN files that are older in
     * the same build family. With this file 2.3.1005.BIN, 2.2.1010.BIN is deleted (family 1, lower
     * minor), while 3.0.2001.BIN (family 2) and the file itself are kept. A name here that is not
     * three integers throws NumberFormatException or an index error to the caller.
     */
    private void deleteOldCache(File thisFile) {
        String thisVersion = thisFile.getName().substring(0, thisFile.getName().lastIndexOf("."));
        LogUtil.LOGI(TAG, "cache version: "+thisVersion + ", name: "+thisFile.getName());
        String tokens[] = thisVersion.split("\\.");
        int thisMajor = Integer.parseInt(tokens[0]);
        int thisMinor = Integer.parseInt(tokens[1]);
        int thisBuild = Integer.parseInt(tokens[2]);
        File dir = context.getExternalCacheDir();
        if (dir != null && dir.exists()) {
            File[] fileList = dir.listFiles();
            for (File f : fileList) {
                String n = f.getName();
                // Names without a dot cannot carry a version and extension, so they are skipped.
                if (n.lastIndexOf(".") < 0) {
                    continue;
                }
                String version = n.substring(0, n.lastIndexOf("."));
                String ext = n.substring(n.lastIndexOf(".") + 1);
                // The extension match is case-sensitive, so only upper-case .BIN files are
                // considered.
                if (ext.equals("BIN")) {
                    try {
                        tokens = version.split("\\.");
                        if (tokens.length == 3) {
                            int major = Integer.parseInt(tokens[0]);
                            int minor = Integer.parseInt(tokens[1]);
                            int build = Integer.parseInt(tokens[2]);
                            // only builds of the same family (build / 1000) are compared
                            if (build/1000 == thisBuild/1000) {
                                if (thisMajor > major) {
                                    f.delete();
                                } else if (thisMajor == major && thisMinor > minor) {
                                    f.delete();
                                } else if (thisMajor == major && thisMinor == minor && thisBuild > build) {
                                    f.delete();
                                }
                            }
                        } else {
                            // A .BIN whose version part does not split into exactly three pieces
                            // is deleted, and so is one whose pieces are not integers, through the
                            // catch below.
                            f.delete();
                        }
                    } catch (Exception e) {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Returns the first cache entry named exactly "<verStr>.BIN", or null when there is no match
     * or no external cache dir.
     */
    private File getCache(String verStr) {
        File dir = context.getExternalCacheDir();
        if (dir != null && dir.exists()) {
            File[] fileList = dir.listFiles();
            for (File f : fileList) {
                String n = f.getName();
                if (n.lastIndexOf(".") < 0) {
                    continue;
                }
                String version = n.substring(0, n.lastIndexOf("."));
                String ext = n.substring(n.lastIndexOf(".")+1);
                if (version.equals(verStr) && ext.equals("BIN")) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Swaps the base execute runnable for DownloadExecuteRunnable, so the response body is written
     * into the cache file for verStr.
     */
    private class DownloadTask extends GatewayExecuteTask {

        public DownloadTask(String gatewayId, String verStr, ConnectionBuilder build, IOperationCallback<File> readerCallback, UploadCallback uploadCbk, File file, Parser parser, Handler handler) {
            super(gatewayId, build, readerCallback, uploadCbk, file, parser, handler);
            // Assigned after super so the custom runnable replaces whatever the base constructor
            // set up.
            mExecuteRunnable = new DownloadExecuteRunnable(this, verStr);
        }
    }

    private class DownloadExecuteRunnable extends ExecuteRunnable {
        final String version;
        public DownloadExecuteRunnable(TaskRunnableExecuteMethods caller, String verStr) {
            super(caller);
            version = verStr;
        }

        @Override
        public void run() {
            // Marks the task unfinished and records the running thread on it before any work
            // starts.
            mExecuteTask.setFinished(false);
            mThread = Thread.currentThread();
            mExecuteTask.setExecuteThread(mThread);
            File cacheDir = ManualFwUpdateHelper.this.context.getExternalCacheDir();
            // The cache file name is the version with ".BIN" appended, the same pattern getCache
            // and the cleanup code read back.
            File zipFile = new File(cacheDir, version+".BIN");
            GatewayExecuteTask.Result response = new GatewayExecuteTask.Result();
            HttpURLConnection conn = null;
            InputStream inputStream = null;
            FileOutputStream fos = null;
            try {
                // With no result callback there is nothing to deliver, so handleCallback gets null
                // and no request is made.
                if (callback == null) {
                    handleCallback(null);
                    return;
                }
                // Thread.interrupted clears the interrupt flag; a task interrupted before it
                // starts finishes silently, with no callback.
                if (Thread.interrupted()) {
                    mExecuteTask.setFinished(true);
                    return;
                }
                // A version holding path parts such as "../x" would resolve outside the cache dir;
                // it is reported as an IOException before any connection is opened.
                if (!isDirectChild(cacheDir, zipFile)) {
                    response.result = null;
                    response.err = new IOException("invalid firmware version: " + version);
                    handleCallback(response);
                    return;
                }
                conn = connBuilder.build(null);
                response.code = conn.getResponseCode();
                // A 401 or 403 status becomes UnauthorizedException, and the body is not read.
                if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED || response.code == HttpURLConnection.HTTP_FORBIDDEN) {
                    response.result = null;
                    response.err = new UnauthorizedException();
                } else {
                    inputStream = conn.getInputStream();
                    fos = new FileOutputStream(zipFile);
                    byte[] buf = new byte[FileUtil.getBlockSize()];
                    int read;
                    int uploadSoFar = 0;

                    while (true) {
                        read = inputStream.read(buf);
                        // The shared cancel flag is checked once per block, so cancel stops the
                        // copy after at most one more buffer.
                        if (read == -1 || ManualFwUpdateHelper.this.isCanceled) {
                            break;
                        }
                        fos.write(buf, 0, read);
                        uploadSoFar += read;
                        uploadCallback.onProgress(uploadSoFar);
                    }
                    // The streams are closed here so that a canceled partial file is already
                    // closed when it is deleted; closeQuietly in finally covers the paths that
                    // throw before this point.
                    inputStream.close();
                    fos.flush();
                    fos.close();
                    if (ManualFwUpdateHelper.this.isCanceled) {
                        FileUtil.deleteDir(zipFile);
                    }
                    response.result = zipFile;
                }
            } catch (JsonSyntaxException e) {
                response.result = null;
                response.err = new JsonSyntaxException(e);
            } catch (IOException e) {
                // On I/O failure the partial file is deleted so getCache will not later return a
                // truncated image.
                FileUtil.deleteDir(zipFile);
                response.result = null;
                response.err = new IOException(e);
            } catch (Exception e) {
                response.result = null;
                response.err = new Exception(e);
            } finally {
                closeQuietly(inputStream);
                closeQuietly(fos);
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Reached on every path that did not return early, including the caught failures, so
            // the callback always gets either a file or an error.
            handleCallback(response);
        }
    }

    /**
     * Compares canonical paths, so "." and ".." parts and symlinks are resolved before checking
     * that file sits directly in dir. A null dir is treated as the current working directory, and
     * any canonicalization error counts as not a child.
     */
    private static boolean isDirectChild(File dir, File file) {
        try {
            File base = (dir == null ? new File("") : dir).getCanonicalFile();
            File parent = file.getCanonicalFile().getParentFile();
            return base.equals(parent);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Null-tolerant close that swallows IOException, for use in finally blocks.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Calling it again does nothing; the flag stays set until the next download, update or
     * uploadToGateway resets it.
     */
    public void cancel() {
        if (isCanceled) {
            return;
        }
        isCanceled = true;
        if (downloadTask != null) {
            downloadTask.cancel();
        }
        downloadTask = null;
        if (fwUpdateTask != null) {
            fwUpdateTask.cancel();
        }
        fwUpdateTask = null;
    }

    /**
     * Starts the download unless the flow was canceled while the archive lookup was running, in
     * which case only CANCELED is reported.
     */
    private void onArchiveInfoGot(final String id, final NDHttpGateway gateway, final ArchiveResponse result, FileOperationCallback operationCallback, final INDGatewayFirmwareProgressCallback callback, Handler handler, float weight) {
        if (isCanceled) {
            callback.onStateUpdated(INDGatewayFirmwareProgressCallback.State.CANCELED);
            return;
        }
        callback.onStateUpdated(DOWNLOADING);
        downloadTask = createDownloadTask(id, result, callback, operationCallback, handler, weight);
        // gateway is null on the download-only path, so OperationBase.execute receives a null
        // gateway there.
        OperationBase.execute(gateway, downloadTask);
    }

    /**
     * A cache hit for the archive's version skips the network and hands the cached file straight
     * to fileCallback. A null archive means no newer image, reported as LATEST_VERSION then
     * FINISHED.
     */
    private void onFirmwareChecked(final NDHttpGateway gateway, final String auth, FirmwareInfo firmwareInfo, final String password, final INDGatewayFirmwareUpdateCallback callback, Handler handler, float weight, boolean pushToGateway) {
        FileOperationCallback fileCallback = new FileOperationCallback(gateway, auth, password, callback, handler, weight, pushToGateway);
        callback.onStateUpdated(CHECKING_FW_VERSION);
        OperationArchive.getArchiveInfo(gateway.getID(), firmwareInfo, new IOperationCallback<ArchiveResponse>() {
            @Override
            public void onError(int code, Exception e) {
                if (!isCanceled) {
                    LogUtil.LOGE(TAG, "fwUpdateTask get archive onError fail");
                    callback.onUpdateFailed(gateway, e);
                }
            }

            @Override
            public void onResult(final ArchiveResponse result) {
                if (result != null) {
                    File cache = getCache(result.version);
                    if (cache == null || !cache.exists()) {
                        onArchiveInfoGot(gateway.getID(), gateway, result, fileCallback, callback, handler, weight);
                    } else {
                        fileCallback.onResult(cache);
                    }
                } else {
                    callback.onStateUpdated(LATEST_VERSION);
                    callback.onStateUpdated(FINISHED);
                }
            }
        }, handler);
    }

    /**
     * Download-only flow keyed by gatewayId: it looks up the archive for firmwareInfo, then caches
     * it or reuses an existing file, with weight 1 so download progress spans 0..100.
     */
    public ManualFwUpdateHelper download(final String gatewayId, FirmwareInfo firmwareInfo, final INDGatewayFirmwareDownloadCallback callback, Handler handler) {
        isCanceled = false;
        FileOperationCallback fileCallback = new FileOperationCallback(callback, handler);
        OperationArchive.getArchiveInfo(gatewayId, firmwareInfo, new IOperationCallback<ArchiveResponse>() {
            @Override
            public void onError(int code, Exception e) {
                if (!isCanceled) {
                    LogUtil.LOGE(TAG, "fw download get archive onError fail");
                    callback.onDownloadFailed(e);
                } else {
                    callback.onStateUpdated(CANCELED);
                }
            }

            @Override
            public void onResult(final ArchiveResponse result) {
                // A cancel that lands while the lookup is running is reported as CANCELED, and no
                // download starts.
                if (isCanceled) {
                    callback.onStateUpdated(CANCELED);
                    return;
                }
                if (result != null) {
                    File cache = getCache(result.version);
                    if (cache == null || !cache.exists()) {
                        onArchiveInfoGot(gatewayId, null, result, fileCallback, callback, handler, 1f);
                    } else {
                        fileCallback.onResult(cache);
                    }
                } else {
                    callback.onStateUpdated(LATEST_VERSION);
                    callback.onStateUpdated(FINISHED);
                }
            }
        }, handler);
        return this;
    }

    /**
     * Returns the highest-versioned cached .BIN, but each candidate is compared only with the
     * current pick and only within its build family, so the result depends on listing order. For
     * the order 1.0.1001, 1.0.2001, 1.1.1001 the pick is 1.0.1001, then 1.0.2001 is skipped as
     * another family, then 1.1.1001 is taken. If 2.0.2001 came first, it would be kept instead.
     */
    public File getLatestCache() {
        File dir = context.getExternalCacheDir();
        if (dir != null && dir.exists()) {
            File[] fileList = dir.listFiles();
            File latest = null;
            for (File f : fileList) {
                String n = f.getName();
                if (n.lastIndexOf(".") < 0) {
                    continue;
                }
                String version = n.substring(0, n.lastIndexOf("."));
                String ext = n.substring(n.lastIndexOf(".") + 1);
                if (ext.equals("BIN")) {
                    try {
                        String[] tokens = version.split("\\.");
                        if (tokens.length == 3) {
                            if (latest != null) {
                                String[] latestTokens = latest.getName().substring(0, latest.getName().lastIndexOf(".")).split("\\.");
                                int latestMajor = Integer.parseInt(latestTokens[0]);
                                int latestMinor = Integer.parseInt(latestTokens[1]);
                                int latestBuild = Integer.parseInt(latestTokens[2]);
                                int major = Integer.parseInt(tokens[0]);
                                int minor = Integer.parseInt(tokens[1]);
                                int build = Integer.parseInt(tokens[2]);
                                // keep the current pick for other build families (build / 1000)
                                if (build/1000 != latestBuild/1000
                                        || !(major > latestMajor || major == latestMajor && (minor > latestMinor
                                        || minor == latestMinor && build > latestBuild))) {
                                    // Skips candidates from another family and those not strictly
                                    // newer, so among equal versions the first one listed wins.
                                    continue;
                                }
                            }
                            latest = f;
                        }
                    } catch (Exception e) {
                        // skip names that are not versions
                    }
                }
            }
            return latest;
        } else {
            return null;
        }
    }

    /**
     * True when the newest cached image is at least the given firmware's version; false when
     * nothing is cached.
     */
    private boolean isValidFw(FirmwareInfo selectedFwInfo) {
        File latestFw = getLatestCache();
        if (latestFw == null) {
            return false;
        }
        NDGatewayFWVersion ver = NDGatewayFWVersion.stringToFirmwareVersion(latestFw.getName().substring(0, latestFw.getName().lastIndexOf(".")));
        return ver.isVersionHigherOrEqual(selectedFwInfo.toNDGatewayFWVersion());
    }

    /**
     * Weight 0.5 splits the progress bar evenly, with download in 0..50 and upload in 50..100.
     */
    private void onRoleChecked(final NDHttpGateway gateway, final String auth, final String password, final INDGatewayFirmwareUpdateCallback callback, final Handler handler) {
        OperationMiriLinInfo.getFirmwareInfo(gateway, auth, new IOperationCallback<FirmwareInfo>() {
            @Override
            public void onResult(FirmwareInfo result) {
                onFirmwareChecked(gateway, auth, result, password, callback, handler, 0.5f, true);
            }

            @Override
            public void onError(int code, Exception e) {
                callback.onUpdateFailed(gateway, e);
            }
        }, handler);
    }

    /**
     * Full update: it cancels any earlier flow, clears the flag, and continues only when the role
     * check returns "admin"; role failures are reported only if not canceled.
     */
    public ManualFwUpdateHelper update(final NDHttpGateway gateway, final String auth, final String pwd, final INDGatewayFirmwareUpdateCallback callback, final Handler handler) {
        cancel();
        // cancel leaves the flag set, so it is cleared here before the new flow starts.
        isCanceled = false;

        callback.onStateUpdated(VERIFYING_ROLE);
        OperationSecurity.checkAuthenticateRole(gateway, auth, pwd, new IOperationCallback<String>() {
            @Override
            public void onResult(String role) {
                if (role != null && role.equals("admin")) {
                    onRoleChecked(gateway, auth, pwd, callback, handler);
                } else {
                    if (!isCanceled) {
                        callback.onUpdateFailed(gateway, new Exception("role check fail"));
                    }
                }
            }

            @Override
            public void onError(int code, Exception e) {
                if (!isCanceled) {
                    callback.onUpdateFailed(gateway, e);
                }
            }
        }, handler);
        return this;
    }

    /**
     * Uploads a caller-supplied file using the gateway's own role and version calls, with weight 1
     * so upload progress alone fills the bar. The version check looks at the newest cached image
     * rather than fw itself. These failure callbacks are not gated on the cancel flag.
     */
    public ManualFwUpdateHelper uploadToGateway(final NDHttpGateway gateway, final String adminPwd, final File fw, final INDGatewayFirmwareUpdateCallback callback, final Handler handler) {
        isCanceled = false;
        gateway.checkAuthenticateRole(adminPwd, new NDGateway.INDGatewayResultCallback<String>() {
            @Override
            public void onFailure(NDGateway gw, Throwable throwable) {
                callback.onUpdateFailed(gateway, throwable);
            }

            @Override
            public void onSuccess(NDGateway gw, String role) {
                if (role.equals("admin")) {
                    gateway.getFirmwareVersion(new NDGateway.INDGatewayResultCallback<FirmwareInfo>() {
                        @Override
                        public void onFailure(NDGateway gw, Throwable throwable) {
                            callback.onUpdateFailed(gateway, throwable);
                        }

                        @Override
                        public void onSuccess(NDGateway gw, FirmwareInfo result) {
                            if (result != null) {
                                if (isValidFw(result)) {
                                    // The gateway's own auth value is used here instead of one
                                    // passed in by the caller.
                                    FileOperationCallback fileCallback = new FileOperationCallback(gateway, gateway.auth, adminPwd, callback, handler, 1f, true);
                                    fileCallback.onResult(fw);
                                } else {
                                    callback.onUpdateFailed(gateway, new Exception("fw mismatch: "+result.software));
                                }
                            } else {
                                callback.onUpdateFailed(gateway, new Exception("null fw"));
                            }
                        }
                    }, handler);
                } else {
                    callback.onUpdateFailed(gateway, new UnauthorizedException("invalid password"));
                }
            }
        }, handler);
        return this;
    }
}
