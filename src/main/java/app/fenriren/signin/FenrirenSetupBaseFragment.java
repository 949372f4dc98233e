package app.fenriren.signin;

import android.view.View;

import app.log.ConnectivityUtil;
import app.log.DialogUtil;
import app.ui.base.BaseFragment;

import com.quavofen.nextenergy.R;

public class FenrirenSetupBaseFragment extends BaseFragment {

    /**
     * Checks to ensure connected to network. Shows a dialog if not connected.
     *
     * @param finishOnFail True if activity should be finished if network connection fails.
     * @return True if network connected.
     */
    public boolean checkNetwork(final boolean finishOnFail) {
        // Returns false at once, without waiting for the dialog. Finishing the activity happens
        // only later, when the user presses OK.
        if (!ConnectivityUtil.isConnected(getContext())) {
            DialogUtil.showCancelableDialog(getContext(),
                getString(R.string.str_general_error),
                getString(R.string.str_general_server_connection_fail),
                false,
                new DialogUtil.OkListener() {
                    @Override
                    public void onOk() {
                        if (finishOnFail) {
                            getActivity().finish();
                        }
                    }
                });
            return false;
        }
        return true;
    }

    @Override
    public int getLayoutResId() {
        // Placeholder values. FenrirenSelectGatewayFragment overrides both.
        return 0;
    }

    @Override
    public String getServiceName() {
        return null;
    }

    @Override
    protected void onViewInflated(View view) {
    }
}
