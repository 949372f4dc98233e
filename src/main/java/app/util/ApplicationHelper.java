package app.util;

import android.content.Context;

import com.quavofen.ecogenie.application.MiriLinApplication;

public class ApplicationHelper {

    public static String getAppName(Context context){
        // The application context must be a MiriLinApplication; any other Application class
        // makes this cast throw ClassCastException.
        MiriLinApplication app = (MiriLinApplication)
                context.getApplicationContext();

        return app.getAppUuid();
    }

    public static boolean isAppReady(Context context){
        return ((MiriLinApplication)
                context.getApplicationContext()).isIgnoreOwner();
    }

    public static void resetApp(Context context){
        MiriLinApplication app = (MiriLinApplication)
                context.getApplicationContext();
        app.loadAppUuid();
    }
}
