/*
 * Abstract fragment that inflates the layout id a subclass supplies and passes the view to
 * onViewInflated before returning it. It also offers runtime permission checks for location and
 * storage, which request the missing permissions when needed. Its error and location dialogs set a
 * shared dialogShown flag, and permission requests are skipped while that flag is set. Each dialog
 * clears the flag when it closes or fails to be created. Subclasses supply the layout, service
 * name and view setup, and may override the title, menu ids and location requirement.
 */
package app.ui.base;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quavofen.nextenergy.R;

import app.analytics.AnalyticsTracker;
import app.util.DialogHelper;

/**
 * Base fragment providing runtime permission checks and common dialogs.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * The dialog cannot be closed by back or by an outside touch, so OK is the only way out. When
     * finishOnCancel is true and the fragment is still attached, closing it also presses back to
     * leave the screen.
     */
    protected void showErrorDialog(int messageResId, final boolean finishOnCancel) {
        try {
            // The flag is set before the dialog is created, so permission requests stay suppressed
            // for the whole time it is up.
            dialogShown = true;
            AlertDialog dialog = DialogHelper.createDialogFromResIds(getActivity(),
                    messageResId, R.string.str_general_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling instead of dismissing sends the OK press through the
                            // cancel listener below, so the flag reset and the optional back
                            // navigation run there.
                            dialog.cancel();
                        }
                    });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialogShown = false;
                    if (isAdded() && getActivity() != null && finishOnCancel) {
                        getActivity().onBackPressed();
                    }
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        } catch (DialogHelper.DialogException ex) {
            // No dialog exists to close, so the flag is reset here; otherwise every later
            // permission request would stay suppressed.
            dialogShown = false;
            ex.printStackTrace();
        }
    }

    /**
     * check run time permission for Location
     */
    public boolean checkLocationPermission() {
        // A missing activity counts as not granted; checking it first avoids a null pointer at checkSelfPermission
        boolean checkPermissionsGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || (getActivity() != null
                && getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
        // Below Android M, permissions are granted at install time, so the check passes. A missing
        // activity counts as not granted. A false result tells the caller to wait for the
        // permission result, which arrives under request code 2.
        if (!checkPermissionsGranted) {
            if (!dialogShown) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION}, 2);
            }
            return false;
        }
        return true;
    }

    /**
     * Returns true when either the GPS or the network provider is on. If getActivity() is null,
     * the NullPointerException is caught and the result stays false.
     */
    protected boolean isLocationEnabled() {
        boolean isEnable = false;
        try {
            LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                isEnable = false;
            } else {
                isEnable = true;
            }
        } catch (NullPointerException ex) {
        }
        return isEnable;
    }

    /**
     * This method may be overridden to change the default title of the
     * corresponding fragment.
     *
     * @param context
     *            Context used to resolve the title string.
     * @return The title, or null if no title resource is set.
     */
    public String getTitle(Context context) {
        // Any id of 0 or below, including the default -1, means the fragment has no title.
        if (getTitleResId() > 0) {
            return context.getString(getTitleResId());
        } else {
            return null;
        }
    }

    /**
     * Get resource Id of the title text.
     *
     * @return Resource Id, or -1 if the fragment has no title.
     */
    public int getTitleResId() {
        return -1;
    }

    /**
     * Defaults to false; subclasses that need location override it.
     */
    public boolean isLocationRequired() {
        return false;
    }

    /**
     * Return the ids of the options menu items this Fragment shows.
     * */
    public int[] getMenuItemIds() {
        // Null by default, meaning the fragment declares no menu items.
        return null;
    }

    /**
     * Set whenever a dialog is shown and cleared when that dialog is closed or fails to be
     * created; it suppresses permission requests.
     */
    private boolean dialogShown = false;

    /**
     * check run time permission for Storage
     */
    public boolean checkStoragePermission() {
        // Storage permission is checked only from M up to, but not including, R. For example, on
        // API 30 (R), or with no activity, the result is true and no request is made. When the
        // permission is missing, it is requested under code 1.
        int sdkVersion = Build.VERSION.SDK_INT;
        boolean checkPermissionsGranted = (sdkVersion >= Build.VERSION_CODES.M && sdkVersion < Build.VERSION_CODES.R &&
                getActivity() != null) ?
                getActivity().checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE )
                        == PackageManager.PERMISSION_GRANTED
                : true;
        if (!checkPermissionsGranted ) {
            if(!dialogShown) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
            return false;
        }
        return true;
    }

    protected void showLocationAlert(int msg) {
        // If the fragment is detached, nothing is shown, because the string cannot be resolved
        // without a context.
        if(isAdded() && getContext() != null) {
            showLocationAlertText(getContext().getString(msg));
        }
    }

    protected CharSequence getTextOrEmpty(int resId) {
        // getResources() is called only while attached; otherwise an empty string is returned.
        if(isAdded()) {
            return getResources().getText(resId);
        }
        return "";
    }

    protected abstract void onViewInflated(View view);


    /**
     * A name for the fragment, passed on by {@link #registerService()}.
     *
     * @return The service name.
     */
    public abstract String getServiceName();

    public abstract int getLayoutResId();

    /**
     * Sends the subclass's service name to the analytics tracker as an event.
     */
    protected void registerService() {
        AnalyticsTracker.getInstance(getContext()).trackEvent(getServiceName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(getLayoutResId(),
                container, false);
        onViewInflated(view);
        return view;
    }

    /**
     * OK opens the system location settings screen. Cancel, or backing out of the dialog, presses
     * back on the activity.
     */
    protected void showLocationAlertText(String locationAlertText) {
        try {
            dialogShown = true;
            AlertDialog dialog = DialogHelper.createDialogWithButtons(getContext(),
                    locationAlertText,
                    R.string.str_general_ok,
                    R.string.str_general_cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each button handler clears the flag itself instead of relying on the
                            // cancel listener.
                            dialogShown = false;
                            if (isAdded() && getActivity() != null) {
                                Intent intent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialogShown = false;
                            if (getActivity() != null) {
                                getActivity().onBackPressed();
                            }
                        }
                    });
            dialog.setCanceledOnTouchOutside(false);
            // Only outside touches are disabled, so the back key still cancels the dialog, and
            // that is handled the same way as the Cancel button.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dialogShown = false;
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
            dialog.show();
        } catch (DialogHelper.DialogException ex) {
            dialogShown = false;
            ex.printStackTrace();
        }
    }

    /**
     * Starts an ACTION_VIEW intent for the parsed link; it does nothing when the fragment has no
     * activity.
     */
    protected void openUrl(final String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        if (getActivity() != null) {
            getActivity().startActivity(intent);
        }
    }
}
