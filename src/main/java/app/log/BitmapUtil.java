/*
 * Writes a Bitmap to a file as JPEG at quality 100 and reports any failure as false rather than
 * throwing.
 */
package app.log;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    public static boolean saveBitmap(String path, Bitmap photo) {
        return saveBitmapToFile(new File(path), photo);
    }

    /**
     * Returns false without touching the file when photo is null or already recycled, and for any
     * failure while opening, compressing or flushing. Once the stream has been opened, the bitmap
     * is recycled in finally even on failure, so callers must not draw it after a call that got
     * that far.
     */
    public static boolean saveBitmapToFile(File file, Bitmap photo) {
        if (photo == null || photo.isRecycled())
            return false;

        FileOutputStream f_out = null;
        try {
            if(file.exists()) file.createNewFile();
            f_out = new FileOutputStream(file);
            if (!photo.compress(Bitmap.CompressFormat.JPEG, 100, f_out))
                return false;
            f_out.flush();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e2) {
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            if (f_out != null) {
                try {
                    f_out.close();
                } catch (IOException e) {
                } finally {
                    photo.recycle();
                }
            }
        }

        return true;
    }

}
