/*
 * File helpers for recursive deletion, storage block sizes, media-scanner notification and byte
 * copying. Deletion uses java.io.File before Lollipop and DocumentFile from Lollipop on. copyFile
 * streams the file in block-sized chunks, reports progress, and honours a shared static cancel
 * flag, deleting the partial destination when cancelled.
 */
package app.log;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    public interface ProgressListener {
        void onProgress(long value);
    }

    /**
     * Works depth-first: children are removed before their directory, and the first failure stops
     * the walk, leaving the remaining entries in place. A directory whose listing comes back null
     * returns false without deleting anything.
     */
    public static boolean deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            if (children == null) {
                return false;
            }
            for (int i = 0, l = children.length; i < l; i++) {
                if (!deleteRecursively(new File(fileOrDirectory, children[i]))) {
                    return false;
                }
            }
        }

        return fileOrDirectory.delete();
    }

    public static int getBlockSize(File path) {
        return new StatFs(path.getPath()).getBlockSize();
    }

    public static void scanMediaFile(Context context, File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Shared by every copyFile call in the process; while true, a copy loop stops before its next
     * chunk and the destination is deleted.
     */
    private static boolean cancelled = false;

    public static boolean deleteFile(Context context, File fileOrDirectory) {
        boolean delete_result;
        if (!DeviceInfo.isLollipopOrLater()) {
            delete_result = deleteRecursively(fileOrDirectory);
        } else {
            // SafPaths maps the path to a DocumentFile, and deletion then recurses through
            // deleteDocumentFile.
            DocumentFile documentFile = SafPaths.toDocumentFile(context, fileOrDirectory);
            delete_result = deleteDocumentFile(documentFile);
        }
        return delete_result;
    }

    public static boolean deleteDocumentFile(DocumentFile fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            DocumentFile[] children = fileOrDirectory.listFiles();
            for (int i = 0, l = children.length; i < l; i++) {
                if (!deleteDocumentFile(children[i])) {
                    return false;
                }
            }
        }

        return fileOrDirectory.delete();
    }

    @SuppressWarnings("deprecation")
    public static int getExternalBlockSize() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getBlockSize();
    }

    /**
     * The buffer is one external-storage block long. progressListener must be non-null; it
     * receives the running byte total after each chunk, so a 10000-byte file with 4096-byte blocks
     * reports 4096, 8192, then 10000.
     */
    public static void copyFile(File src, File dst, ProgressListener progressListener) throws IOException {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            byte[] buf = new byte[FileUtil.getExternalBlockSize()];
            int len;
            int total = 0;
            while ((len = in.read(buf)) > 0 && !cancelled) {
                out.write(buf, 0, len);
                total += len;
                progressListener.onProgress(total);
            }

            // Closing and nulling the streams on the normal path lets finally close only what an
            // exception left open.
            in.close();
            in = null;
            out.close();
            out = null;
        } finally {
            if (in != null)
                in.close();
            if (out != null)
                out.close();

            // Cancellation is checked after both streams are closed, so the partial destination
            // can then be deleted.
            if (cancelled) {
                AppLog.debugTagged("FileUtil", "Delete incomplete file: " + dst);
                FileUtil.deleteRecursively(dst);
            }
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns 0 or -1. Neither stream is flushed or closed,
     * so the caller owns both.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
    }

}
