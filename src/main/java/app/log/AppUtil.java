/*
 * Small Android helpers that read the app's version name, copy a file, convert dp to pixels and
 * dump logcat into a file. Copied files and exported logs are then registered through
 * FileUtil.scanMediaFile. Copy and export failures are only printed, so callers get no signal.
 */
package app.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;

public class AppUtil {

	public static String getVersionName(Context context) {
		PackageInfo pkgInfo = null;
		try {
			pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
		}

		// The result is an empty string, not null, when the package lookup failed.
		return pkgInfo != null ? pkgInfo.versionName : "";
	}

	public static void copyFile(Context context, String src, String dst) {
		File srcFile = new File(src);
		File dstFile = new File(dst);

		try {
			FileUtil.copyFile(srcFile, dstFile, new FileUtil.ProgressListener() {
				@Override
				public void onProgress(long progress) {
				}
			});

			FileUtil.scanMediaFile(context, dstFile);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static float dpToPx(Context context, float dp) {
		// Example: 16 dp at density 2.0 gives 32.0 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static void exportLogcat(Context context, File file) {
		AppLog.debugTagged("Util", "exportLogcat");

		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			// -d dumps the current buffer and exits, so the waitFor below returns.
			Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time", "-d", "-f", file.getAbsolutePath() });
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				process.destroy();
			}
			FileUtil.scanMediaFile(context, file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
