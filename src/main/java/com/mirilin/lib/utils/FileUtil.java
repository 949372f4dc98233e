package com.mirilin.lib.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import java.io.File;

/**
 * ::Subsystem::
 *   <System>/com.mirilin.lib.utils
 * 
 * Utility class for file operation. It defines a set of convenient tools to
 * operate files and folders. All methods are static methods.
 */
public class FileUtil {
	/**
	 * Delete the dir and its sub directory.
	 * @param dir the file or directory to delete
	 * @return true if successful, otherwise false</br>
	 */
	public static boolean deleteDir(final File dir) {
		// Children are deleted depth first because a directory can only be removed once it is
		// empty. The first failure stops the walk, and anything already deleted stays deleted.
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			if (children == null) return false;
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) return false;
			}
		}
		// This removes a plain file, or a directory that has just been emptied.
		return dir.delete();
	}

	/**
	 * Get size info which can be expressed in KB, MB and GB.
	 * @param context
	 * @param size size in bytes
	 * @return the formatted size
	 */
	public static String formatSize(final Context context, final long size) {
		return Formatter.formatFileSize(context, size);
	}

	public static int getBlockSize() {
		// Returns the block size in bytes of the file system that holds primary external storage.
		final StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return statFs.getBlockSize();
	}


}
