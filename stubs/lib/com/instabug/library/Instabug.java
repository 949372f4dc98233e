/*
 * Stand-in for the Instabug bug-reporting SDK (not served by any registry). Only the members the
 * app calls. A report is "submitted" locally: show() runs the invoke callback, then hands a Report
 * to the submit handler, the way the real SDK does once the user sends the report.
 */
package com.instabug.library;

import android.content.Context;

import com.instabug.bug.BugReporting;
import com.instabug.library.invocation.InstabugInvocationEvent;
import com.instabug.library.logging.InstabugLog;
import com.instabug.library.model.Report;
import com.instabug.library.ui.onboarding.WelcomeMessage;

public class Instabug {
    private static Instabug instance;
    private static Report.OnReportCreatedListener reportSubmitHandler;
    private static WelcomeMessage.State welcomeMessageState;
    private static String userData;
    final Context context;
    final String token;
    InstabugInvocationEvent[] invocationEvents = new InstabugInvocationEvent[0];

    Instabug(Context context, String token) {
        this.context = context;
        this.token = token;
    }

    public static void setWelcomeMessageState(WelcomeMessage.State state) {
        welcomeMessageState = state;
    }

    public static void onReportSubmitHandler(Report.OnReportCreatedListener handler) {
        reportSubmitHandler = handler;
    }

    public static void setUserData(String data) {
        userData = data;
    }

    /** Opens the report flow: the invoke callback runs, then the report is sent to the handler. */
    public static void show() {
        if (instance == null) {
            return;
        }
        if (BugReporting.getOnInvokeCallback() != null) {
            BugReporting.getOnInvokeCallback().onInvoke();
        }
        Report report = new Report(userData, InstabugLog.getLogs());
        if (reportSubmitHandler != null) {
            reportSubmitHandler.onReportCreated(report);
        }
    }

    public static class Builder {
        private final Instabug instabug;

        public Builder(Context context, String token) {
            instabug = new Instabug(context, token);
        }

        public Builder setInvocationEvents(InstabugInvocationEvent... events) {
            instabug.invocationEvents = events;
            return this;
        }

        public void build() {
            instance = instabug;
        }
    }
}
