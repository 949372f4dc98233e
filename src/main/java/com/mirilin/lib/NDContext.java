/*
 * Abstract entry point that obtains a context instance from NDContextImpl and gives access to the
 * gateway manager and the build's version name.
 */
package com.mirilin.lib;

import android.content.Context;
import android.util.AndroidRuntimeException;

import com.mirilin.lib.gateway.NDGatewayManager;
import com.mirilin.lib.internal.content.NDContextImpl;

public abstract class NDContext {

    public NDContext() {
    }

    /**
     * Any exception from the implementation is replaced by an AndroidRuntimeException with a fixed
     * message, while the no-argument form below lets exceptions pass through unchanged.
     */
    public static NDContext getNDContext(Context context) {
        try {
            return NDContextImpl.getImpl(context);
        }
        catch (Exception e){
            throw new AndroidRuntimeException("Authentication fail, can not initiate NDContext");
        }
    }

    public static NDContext getNDContext() {
        return NDContextImpl.getImpl();
    }

    public String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public abstract NDGatewayManager getGatewayManager();
}
