/*
 * Moves the app's recording files from a fixed external-storage folder into the public Downloads
 * area. copyRecordings starts a background task that walks the folder tree and copies each file,
 * deleting each source file after its copy succeeds. Below Android Q files are written directly
 * under the Downloads directory; from Q on they are inserted through MediaStore. The listener gets
 * onStart before the task runs and onComplete with the outcome afterwards.
 */
package app.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import app.log.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaFileSaver {

    /**
     * Runs the copy off the main thread and reports the result to the listener from onPostExecute,
     * which AsyncTask runs on the main thread.
     */
    private static class CopyTask extends AsyncTask<File, Void, Boolean> {

        private String folderName;
        private Context c;

        private CopyListener callback;

        public CopyTask(Context c, String folderName, CopyListener callback) {
            this.folderName = folderName;
            this.c = c;
            this.callback = callback;
        }

        /**
         * Any exception from a copy stops the walk and yields false. Files already copied stay in
         * Downloads and are gone from the source, while the rest remain in place. The final delete
         * removes the top folder only if it is empty by then, because File.delete does not remove
         * non-empty directories.
         */
        @Override
        protected Boolean doInBackground(File... files) {
            boolean completed = false;

            try {
                copyFilesRecursively(c, files[0], folderName);
                files[0].delete();
                completed = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return completed;
        }

        @Override
        protected void onPostExecute(Boolean completed) {
            super.onPostExecute(completed);
            callback.onComplete(completed);
        }
    }

    /**
     * Depth-first walk in which directories recurse into their entries and each regular file is
     * copied under the same folderName, so subfolder structure is flattened in the destination.
     */
    private static void copyFilesRecursively(Context c, File f, String folderName) throws IOException, IllegalArgumentException {
        if (f.isDirectory()) {
            for (File file : f.listFiles()) {
                copyFilesRecursively(c, file, folderName);
            }
        } else {
            String sourcePath = f.getAbsolutePath();
            String name = f.getName();
            copyFileToDownloads(c, sourcePath, name, folderName);
        }
    }

    /**
     * When the folder is missing, onComplete(true) is called directly and synchronously, without
     * onStart.
     */
    public static void copyRecordings(Context context, CopyListener callback) {
        String storagePath = Environment.getExternalStorageDirectory().getPath();
        File folder = new File(storagePath + "/Example_App/Recording");
        if (folder.exists()) {
            callback.onStart();
            new CopyTask(context, "Example_App/Recording", callback).execute(folder);
        } else {
            callback.onComplete(true);
        }
    }

    /**
     * Does nothing if the source no longer exists. Copy failures are rethrown as RuntimeException
     * so the calling task sees them and stops.
     */
    private static void copyFileToDownloads(Context c, String sourcePath, String name, String folderName) {
        File sourceFile = new File(sourcePath);
        if (sourceFile.exists()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File destinationDir = new File(downloads, folderName);
                File outFile = new File(destinationDir, name);
                if (!destinationDir.exists()) {
                    destinationDir.mkdirs();
                }

                try {
                    FileUtil.copyFile(sourceFile, outFile, new FileUtil.ProgressListener() {
                        @Override
                        public void onProgress(long progress) {

                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            } else {
                // IS_PENDING set to 1 keeps the new entry hidden from other apps until it is
                // cleared after the bytes are written.
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);

                String path = Environment.DIRECTORY_DOWNLOADS + File.separator + folderName;
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                // RELATIVE_PATH places the entry under the Downloads directory plus folderName,
                // and the returned URI is the target of the output stream.
                Uri uri = c.getContentResolver().insert(MediaStore.Files.getContentUri("external"), cv);

                try {
                    OutputStream out = c.getContentResolver().openOutputStream(uri);
                    InputStream in = new FileInputStream(new File(sourcePath));
                    FileUtil.copyStream(in, out);

                    cv.clear();
                    cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    c.getContentResolver().update(uri, cv, null, null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }

            // The source is deleted after either branch, only once the copy has completed
            // without an exception.
            sourceFile.delete();
        }
    }

    public interface CopyListener {

        public void onStart();

        public void onComplete(boolean completed);

    }

    /**
     * Queries the Downloads collection for entries with exactly this display name and returns the
     * content URI of the first row, or null when none match.
     */
    public static Uri findDownloadUri(Context c, String name) {
        Uri collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL);

        String[] projection = new String[]{
                MediaStore.Downloads._ID,
                MediaStore.Downloads.DISPLAY_NAME,
        };

        String selection = MediaStore.Downloads.DISPLAY_NAME + " == ?";
        String[] selectionArgs = new String[]{name};

        try (Cursor cursor = c.getContentResolver().query(collection, projection, selection, selectionArgs, null)) {
            int columnId = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID);
            int columnDisplayName = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(columnId);
                String displayName = cursor.getString(columnDisplayName);

                return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
            }
        }

        return null;
    }

}
