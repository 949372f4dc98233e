/*
 * Gives flow fragments a shared GatewayManager, fetched in onCreate. The fragment is registered as
 * a new-gateway listener only between onResume and onPause, so subclasses receive those callbacks
 * only while resumed.
 */
package app.ui.base;

import android.os.Bundle;

import app.gateway.manager.GatewayManager;

import com.mirilin.lib.gateway.NDGatewayManager;

/**
 * An abstract fragment that listens for new
 * {@link com.mirilin.lib.gateway.NDGateway}s while it is resumed.
 */
public abstract class BaseGatewayFragment extends BaseFlowFragment
    implements NDGatewayManager.INewNDGatewayListener {

    protected GatewayManager gatewayProvider;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        gatewayProvider = GatewayManager.getInstance(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        gatewayProvider.removeNewNDGatewayListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        gatewayProvider.addNewNDGatewayListener(this);
    }
}
