package app.core.feature.crash;

import app.log.AppLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Uncaught-exception handler: appends the crash (time, thread, the activity that was last created
 * and the stack trace) to crash.log in the app's files directory, then hands the exception on to
 * the handler that was installed before it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String FILE_NAME = "crash.log";

    private final File file;
    private final String activityName;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(String filesDir, String activityName) {
        this.file = new File(filesDir, FILE_NAME);
        this.activityName = activityName;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A handler is installed per created activity; skip earlier copies so they don't chain.
        this.previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println(new Date() + " thread=" + thread.getName() + " activity=" + activityName);
            throwable.printStackTrace(out);
            out.println();
        } catch (IOException e) {
            AppLog.errorTagged("CrashHandler", "cannot write " + file + ": " + e);
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
