/*
 * A service bound to a gateway: a type string, plus removal and modify requests whose result
 * arrives through the callback.
 */
package com.fenriren.ui.setup.data;

import android.content.Context;

import app.api.ApiCallback;

public interface SetupService {
    String getServiceType();

    void remove(Context context, String gid, String gatewayName, boolean isCameraConnected, ApiCallback cb);

    void modify(Context context, String gid, String gatewayName, boolean isCameraConnected, ApiCallback cb);
}
