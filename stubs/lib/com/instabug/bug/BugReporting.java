/* Stand-in for Instabug's bug-reporting settings (see com.instabug.library.Instabug). */
package com.instabug.bug;

import com.instabug.library.invocation.OnInvokeCallback;

public class BugReporting {
    private static int[] reportTypes = new int[0];
    private static OnInvokeCallback onInvokeCallback;

    /**
     * Stored only and never read, so the types change nothing here, unlike Instabug, where they
     * set the report kinds offered.
     */
    public static void setReportTypes(int... types) {
        reportTypes = types;
    }

    public static void setOnInvokeCallback(OnInvokeCallback callback) {
        onInvokeCallback = callback;
    }

    public static OnInvokeCallback getOnInvokeCallback() {
        return onInvokeCallback;
    }
}
