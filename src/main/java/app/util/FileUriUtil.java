/*
 * Builds a content URI for a file through FileProvider, using a fixed authority that must match a
 * provider declared in the app manifest.
 */
package app.util;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public final class FileUriUtil {

    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, "com.example.app.provider", file);
    }

}
