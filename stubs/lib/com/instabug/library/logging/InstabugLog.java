/* Stand-in for Instabug's log collector: keeps the lines for the next report (see com.instabug.library.Instabug). */
package com.instabug.library.logging;

import java.util.ArrayList;
import java.util.List;

public class InstabugLog {
    private static final List<String> logs = new ArrayList<>();

    public static void e(String message) {
        add("E", message);
    }

    public static void i(String message) {
        add("I", message);
    }

    public static void d(String message) {
        add("D", message);
    }

    private static synchronized void add(String level, String message) {
        logs.add(level + "/" + message);
    }

    public static synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }
}
