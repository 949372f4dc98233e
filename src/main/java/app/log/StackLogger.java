package app.log;

import android.util.Log;

public final class StackLogger {

    // Logs the caller's class name and the message; a failed stack lookup is logged first
    public static final void logCaller(String msg) {
        String callerClassName = "";

        try {
            // Index 3 skips the stack-trace frames and logCaller itself, landing on its caller.
            StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
            callerClassName = caller.getClassName();

            // Drops the inner or anonymous class suffix, e.g. "a.Foo$1" becomes "a.Foo".
            if (callerClassName.indexOf("$") != -1) {
                callerClassName = callerClassName.substring(0, callerClassName.indexOf("$"));
            }
        } catch (Exception e) {
            Log.e("ln.nd", callerClassName, e);
        }
        Log.e("ln.nd", callerClassName + "[][#0]" + msg);

    }
}
