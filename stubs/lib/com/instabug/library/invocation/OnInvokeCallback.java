/* Stand-in for Instabug's invoke callback (see com.instabug.library.Instabug). */
package com.instabug.library.invocation;

public interface OnInvokeCallback {
    void onInvoke();
}
