/* Stand-in for Instabug's report model (see com.instabug.library.Instabug). */
package com.instabug.library.model;

import java.util.List;

public class Report {
    private final String userData;
    private final List<String> logs;

    public Report(String userData, List<String> logs) {
        this.userData = userData;
        this.logs = logs;
    }

    public interface OnReportCreatedListener {
        void onReportCreated(Report report);
    }
}
