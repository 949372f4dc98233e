/*
 * Shows the gateway's installed and latest firmware versions and runs a password-gated firmware
 * update. After the view is inflated, the gateway is asked for its firmware info. If that info has
 * no update field, a cloud OTA lookup fills the latest version, the firmware file size and the
 * download link. Pressing OK verifies the admin password through the gateway. On success, the code
 * either tells the gateway to update itself or runs a background task that downloads the file and
 * uploads it to the gateway. The gateway lifecycle callbacks and the `connected` field decide
 * whether OK is enabled and whether the refresh menu may query the cloud.
 */
package com.quavofen.ecogenie.ui.devicesetting.gateway.password;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.api.HemsApi;
import app.commands.FirmwareCommands;
import app.log.ConnectivityUtil;
import app.log.DiagnosticsReport;
import app.log.DialogUtil;
import app.log.NetworkUtil;
import app.log.AppLog;
import app.util.DialogHelper;

import com.quavofen.ecogenie.cloudapi.data.GatewayFirmwareInfo;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.ecogenie.widget.edittext.rule.FormatRule;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGatewayFWVersion;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.gateway.impl.base.NDHttpGateway;
import com.mirilin.lib.parser.Result.FirmwareInfo;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class FirmwareUpdateFragment extends SettingsBaseFragment implements View.OnClickListener {
    private TextView firmwareVersionText;
    private TextView latestVersionText;
    private TextView newestText;
    private TextView updateHintText;
    private RegexEditText passwordInput;
    private TextView okButton;

    /**
     * Created in onAttach. It performs the download and the upload, and it holds the cancel flags
     * that the upload task resets and sets.
     */
    private NetworkUtil networkUtil = null;

    /**
     * Filled from the gateway ID in onViewInflated. While it stays empty, the refresh menu reports
     * a failed check instead of asking the cloud.
     */
    private String deviceId = "";
    /**
     * Parsed from the firmware version returned by the cloud lookup. It stays null until that
     * lookup succeeds with a parsable version.
     */
    private NDGatewayFWVersion currentVersion = null;
    /**
     * Parsed from the software version the gateway reports. Both the refresh query and the
     * update-path choice compare against it.
     */
    private NDGatewayFWVersion latestVersion = null;
    // download link of the firmware file
    private String downloadUrl = null;
    // size of the firmware file; counted twice for the progress (download and upload)
    private long fileSize = 0;
    // remote connection status
    private boolean connected = false;

    /**
     * true shows the "newest" label and hides the hint, password field and OK button. false does
     * the reverse, so that the user can enter the admin password.
     */
    private void setUpdateVisible(boolean hasUpdate) {
        if (hasUpdate) {
            newestText.setVisibility(View.VISIBLE);
            updateHintText.setVisibility(View.GONE);
            passwordInput.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
        } else {
            newestText.setVisibility(View.GONE);
            updateHintText.setVisibility(View.VISIBLE);
            passwordInput.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the gateway to install firmware itself. On success, the dialog's button closes the
     * hosting activity. On failure, a generic error dialog only dismisses itself. If no gateway is
     * present, nothing happens.
     */
    private void startFirmwareUpdate(String password) {
        NDGateway gateway = getGateway();
        if (gateway != null) {
            gateway.updateFirmware(password, new NDGateway.INDGatewayResultCallback<Void>() {
                        @Override
                        public void onSuccess(NDGateway sender, Void result) {
                            try {
                                DialogHelper.createDialogFromResIds(getContext(),
                                        R.string.str_settings_firmware_update_success, -1,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                getActivity().finish();
                                            }
                                        }).show();
                            } catch (DialogHelper.DialogException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(NDGateway sender, Throwable error) {
                            try {
                                DialogHelper.createDialogFromResIds(getContext(), R.string.str_general_error,
                                        -1, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            } catch (DialogHelper.DialogException e) {
                                e.printStackTrace();
                            }
                        }
                    }

            );
        }
    }


    /**
     * Verify the admin password with the gateway.
     *
     * @param password admin password input by the user
     */
    private void verifyAdminPassword(String password) {
        // The cast means the gateway must be a GenericNDGateway, assigned here to its
        // NDHttpGateway supertype, for checkAuthenticateRole to be available.
        NDHttpGateway gateway = (GenericNDGateway) getGateway();
        if (gateway != null) {
            gateway.checkAuthenticateRole(password, new NDGateway.INDGatewayResultCallback<String>() {
                        @Override
                        public void onSuccess(NDGateway sender, String result) {
                            // Only the role string "admin" lets the update go ahead. Any other
                            // role, and any failed check, shows the same wrong-password dialog.
                            if (result.equals("admin")) {
                                proceedWithUpdate();
                            } else {
                                try {
                                    DialogHelper.createDialogFromResIds(getContext(), R.string.str_settings_wrong_password,
                                            -1, null).show();
                                } catch (DialogHelper.DialogException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(NDGateway sender, Throwable error) {
                            try {
                                DialogHelper.createDialogFromResIds(getContext(), R.string.str_settings_wrong_password,
                                        -1, null).show();
                            } catch (DialogHelper.DialogException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    null);
        }
    }

    /**
     * Chooses between uploading a file from the app and a gateway self-update. When both versions
     * are known, a cloud version higher than the gateway's leads to the upload task, and anything
     * else leads to the self-update. When either is unknown, a gateway version of 3.2.21 or newer
     * self-updates, and an older one falls back to the upload task.
     */
    private void proceedWithUpdate() {
        if (currentVersion != null && latestVersion != null) {
            if (NDGatewayFWVersion.isVersionHigher(currentVersion, latestVersion)) {
                startUploadTask();
            } else {
                startFirmwareUpdate(passwordInput.getInputString());
            }
        } else {
            if (NDGatewayFWVersion.isVersionHigherOrEqual(latestVersion, "3.2.21")) {
                // from 3.2.21 on, the gateway runs the update itself
                startFirmwareUpdate(passwordInput.getInputString());
            } else {
                startUploadTask();
            }
        }
    }

    private void startUploadTask() {
        // The password entered by the user becomes params[0] in doInBackground.
        new FirmwareUploadTask().execute(passwordInput.getInputString());
    }

    /**
     * Retrieve firmware info from the gateway, parse the latest update availability and show user in the view.
     */
    private void loadFirmwareInfo() {
        NDGateway gateway = getGateway();
        if (gateway != null) {
            gateway.getFirmwareVersion(new NDGateway.INDGatewayResultCallback<FirmwareInfo>() {
                        @Override
                        public void onSuccess(NDGateway sender, FirmwareInfo result) {
                            // The callback can arrive after the fragment is detached. Views and
                            // resources are only touched while it is still added.
                            if (FirmwareUpdateFragment.this.isAdded()) {
                                if (!TextUtils.isEmpty(result.software))
                                    firmwareVersionText.setText(getTextOrEmpty(R.string.str_settings_cube_fw_version).toString() + result.software);

                                latestVersion = NDGatewayFWVersion.stringToFirmwareVersion(result.software);

                                if (!TextUtils.isEmpty(result.update))
                                    latestVersionText.setText(getTextOrEmpty(R.string.str_settings_latest_fw_version).toString() + result.update);

                                // With both versions reported, the controls are shown only when
                                // isUpdateAvailable confirms a compatible newer version. With
                                // software reported but no update, nothing is decided here, and
                                // the cloud lookup below does it.
                                if (!TextUtils.isEmpty(result.software) && !TextUtils.isEmpty(result.update)) {
                                    setUpdateVisible(!isUpdateAvailable(result));
                                } else if (TextUtils.isEmpty(result.update)) {
                                    // no update info from the gateway: ask the cloud for the latest firmware
                                    checkLatestFirmware(deviceId, result.software);
                                }
                            }
                        }

                        @Override
                        public void onFailure(NDGateway sender, Throwable throwable) {
                            showCheckFailed();
                        }
                    }
            );
        }
    }

    /**
     * Losing the gateway disables OK. onGatewayReady enables it again only for a non-remote
     * connection.
     */
    @Override
    public void onGatewayNotAvailable() {
        connected = false;
        okButton.setEnabled(false);
    }

    /**
     * Checks are made in order: network connectivity, then a valid password format, then a remote
     * connection, which shows a dialog and stops. Only after all of these does the admin password
     * go to the gateway.
     */
    private void onUpdateClicked() {
        if (!ConnectivityUtil.isConnected(getContext())) {
            showNoNetworkToast();
            return;
        }
        if (passwordInput.isValid()) {
            if (isGatewayConnected()) {
                try {
                    DialogHelper.createDialogFromResIds(getContext(), R.string.str_general_remote_connection_through_wifi,
                            -1, null).show();
                } catch (DialogHelper.DialogException e) {
                    e.printStackTrace();
                }
                return;
            }

            verifyAdminPassword(passwordInput.getInputString());
        }
    }

    private void showCheckFailed() {
        if (isAdded()) {
            try {
                DialogHelper.createDialogFromResIds(getContext(), R.string.str_settings_check_update_failed,
                        -1, null).show();
            } catch (DialogHelper.DialogException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks the gateway as reachable. Over a remote connection, OK stays disabled and a toast
     * explains why.
     */
    @Override
    public void onGatewayReady() {
        connected = true;
        if (isGatewayConnected()) {
            Toast.makeText(getContext(), R.string.str_general_remote_connection_through_wifi, Toast.LENGTH_SHORT).show();
        } else {
            okButton.setEnabled(true);
        }
    }

    /**
     * Left empty, so the OK button and the `connected` field keep their previous state.
     */
    @Override
    public void onGatewayNotConnected() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Builds NetworkUtil from the attaching context so that it exists before any upload task
        // starts.
        networkUtil = new NetworkUtil(context);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.cube_firmware_update_ok_textView) {
            onUpdateClicked();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.dashboard_menu_refresh) {
            // Refresh needs a ready gateway, a known device ID and a parsed gateway version. That
            // version's string is sent to the cloud as the installed firmware.
            if (connected && !TextUtils.isEmpty(deviceId) && latestVersion != null) {
                checkLatestFirmware(deviceId, latestVersion.toString());
            } else {
                showCheckFailed();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Queries the cloud for the newest firmware for this device. From the response it stores the
     * version, the file size and the download link that the upload task later uses. Visibility
     * changes only when the cloud version is higher than the gateway's. A failed request hides the
     * update controls and shows the check-failed dialog.
     */
    private void checkLatestFirmware(String cubeId, String currentFw) {
        HemsApi.getOtaInfo(getActivity().getApplicationContext(), cubeId, currentFw,
                new HemsApi.ApiCallback<GatewayFirmwareInfo>() {

                    @Override
                    public void onSuccess(GatewayFirmwareInfo response) {
                        if (FirmwareUpdateFragment.this.isAdded() && response != null) {
                            latestVersionText.setText(getTextOrEmpty(R.string.str_settings_latest_fw_version).toString() + response.getFirmwareVersion());
                            currentVersion = NDGatewayFWVersion.stringToFirmwareVersion(response.getFirmwareVersion());

                            if (response.getName() != null) {
                                fileSize = Long.parseLong(response.getName()); // holds the file size
                            }
                            if (response.getUuid() != null) {
                                downloadUrl = response.getUuid(); // holds the download link
                            }

                            // A cloud version that cannot be parsed counts as a failed check, even
                            // though the text and file fields were already updated.
                            if (currentVersion == null) {
                                showCheckFailed();
                            } else {
                                // Only a newer cloud version changes the controls. An equal or
                                // older one leaves the visibility as it was.
                                if (NDGatewayFWVersion.isVersionHigher(currentVersion, latestVersion)) {
                                    if (NDGatewayFWVersion.isVersionEquals(latestVersion, NDGatewayFWVersion.stringToFirmwareVersion("3.2.6"))) {
                                        setUpdateVisible(false);
                                    } else if (NDGatewayFWVersion.isModelMatch(currentVersion, latestVersion)) {
                                        DiagnosticsReport.logError("FirmwareUpdate", "executeGetArchiveFirmwareInfoTask(): model mismatch: "
                                                + response.getFirmwareVersion());
                                        setUpdateVisible(false);
                                    } else {
                                        setUpdateVisible(true);
                                        showCheckFailed();
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, int errorCode) {
                        if (FirmwareUpdateFragment.this.isAdded()) {
                            // Hides the password field and OK button, so no update can start
                            // without cloud data.
                            setUpdateVisible(true);
                            showCheckFailed();
                        }
                    }
                });
    }

    @Override
    protected void onViewInflated(View view) {
        NDGateway gateway = getGateway();
        if (gateway != null) {
            deviceId = gateway.getID();
        }

        firmwareVersionText = view.findViewById(R.id.cube_firmware_version);
        latestVersionText = view.findViewById(R.id.cube_latest_firmware_version);
        newestText = view.findViewById(R.id.cube_firmware_newest);
        updateHintText = view.findViewById(R.id.cube_firmware_update_hint);
        passwordInput = view.findViewById(R.id.cube_firmware_update_password_input);
        passwordInput.setHint(R.string.str_settings_admin_password);
        FormatRule rule = new FormatRule();
        // Accepts 8 to 128 printable ASCII characters. The first and last must not be spaces,
        // while the 6 to 126 in between may be. For example, "pass word" passes, but " password"
        // fails on its leading space.
        rule.setPattern("^[\\u0021-\\u007e]{1,1}[\\u0020-\\u007e]{6,126}[\\u0021-\\u007e]{1,1}$",
                getTextOrEmpty(R.string.str_settings_password_rule_none_mix).toString());
        passwordInput.setFormatRules(new FormatRule[]{rule});
        okButton = view.findViewById(R.id.cube_firmware_update_ok_textView);
        okButton.setOnClickListener(this);

        // Runs last, so the views the callback writes to are already bound.
        loadFirmwareInfo();
    }

    /**
     * Returns true only when the gateway's software is at least 3.2.21 and the offered update
     * parses to a version of the same model that is higher. For example, software 3.2.22 with
     * update 3.2.25 of the same model gives true, while software 3.2.20 gives false whatever the
     * update is.
     */
    private boolean isUpdateAvailable(FirmwareInfo firmwareInfo) {
        NDGatewayFWVersion currentVersion = NDGatewayFWVersion.stringToFirmwareVersion(firmwareInfo.software);
        if (!NDGatewayFWVersion.isVersionHigherOrEqual(currentVersion, "3.2.21")) {
            return false;
        }

        // even when there's an update displayed, the update itself could incompatible
        if (!TextUtils.isEmpty(firmwareInfo.update)) {
            NDGatewayFWVersion available = NDGatewayFWVersion.stringToFirmwareVersion(firmwareInfo.update);
            if (NDGatewayFWVersion.isModelMatch(available, currentVersion) &&
                    NDGatewayFWVersion.isVersionHigher(available, currentVersion)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getServiceName() {
        return "FirmwareUpdateFragment";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_dashboard_firmware_update;
    }

    @Override
    public int[] getMenuItemIds() {
        return new int[]{R.id.dashboard_menu_refresh};
    }

    @Override
    public int getTitleResId() {
        return R.string.str_settings_fw_update;
    }

    /**
     * Downloads the firmware file to external cache and uploads it to the gateway with the admin
     * password. One progress dialog covers both steps. Cancelling the dialog sets both NetworkUtil
     * cancel flags and cancels the task, so onCancelled dismisses the dialog instead of
     * onPostExecute.
     */
    private class FirmwareUploadTask extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog progressDialog;
        private long totalSize;
        private long bytesDone;
        /**
         * The highest percentage shown so far. It keeps the progress bar from moving backwards
         * across callbacks.
         */
        private int lastProgress;

        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            // The flags live on the shared NetworkUtil. They must be cleared here, or a cancel
            // from an earlier run would still be set.
            networkUtil.setDownloadCancelled(false);
            networkUtil.setUploadCancelled(false);
            progressDialog = DialogUtil.createStyledProgressDialog(getContext(), "", getTextOrEmpty(R.string.str_general_updating).toString());
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    networkUtil.setDownloadCancelled(true);
                    networkUtil.setUploadCancelled(true);
                    cancel(true);
                }
            });
            progressDialog.show();
            progressDialog.setProgress(0);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean uploaded = false;
            try {
                // Doubling the size lets the download fill 0–50% and the upload 50–100%. For
                // example, with fileSize 1000, 500 bytes downloaded show 25%, and 500 bytes
                // uploaded show (1000 + 500) / 2000 = 75%.
                totalSize = fileSize * 2;

                File file = new File(getContext().getExternalCacheDir(), "NXTDRVUPD.BIN");
                networkUtil.download(downloadUrl, file, new NetworkUtil.ProgressListener() {
                    @Override
                    public void onProgress(long progressBytes) {
                        int progress = (int) ((bytesDone + progressBytes) / (double) totalSize * 100);
                        if (progress > lastProgress) {
                            lastProgress = progress;
                            progressDialog.setProgress(lastProgress);
                            AppLog.debugTagged("!!!!!!", "" + progress);
                        }
                    }
                });
                // Moves the base offset past the download half, so the upload listener's bytes
                // start counting at 50%.
                bytesDone += fileSize;

                NDGateway gateway = getGateway();
                // A missing downloaded file or a missing gateway ends the task with false, which
                // leads to the failure dialog.
                if (!file.exists() || gateway == null) {
                    return false;
                }
                FirmwareCommands firmwareCommands = new FirmwareCommands();
                // To the gateway's own secured port (443 on a real one), as the SDK's requests go.
                uploaded = firmwareCommands.updateFirmware(networkUtil, deviceId,
                        ((GenericNDGateway) gateway).service_address_v4, String.valueOf(((GenericNDGateway) gateway).secured_service_port),
                        params[0], file, new FirmwareCommands.FirmwareProgressListener() {
                            @Override
                            public void onProgress(long progressBytes) {
                                int progress = (int) ((bytesDone + progressBytes) / (double) totalSize * 100);
                                if (progress > lastProgress) {
                                    lastProgress = progress;
                                    progressDialog.setProgress(lastProgress);
                                    AppLog.debugTagged("!!!!!!", "" + progress);
                                }
                            }
                        });

                // Removes the cached firmware file once the upload call returns. On the exception
                // paths below, the call is skipped.
                file.delete();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }

            // Stays false when either exception is caught, because `uploaded` is only assigned by
            // a completed upload call.
            return uploaded;
        }

        @Override
        protected void onPostExecute(Boolean uploaded) {
            // Only runs when the task was not cancelled. Success closes the activity once OK is
            // pressed, and failure leaves the user on this screen.
            progressDialog.dismiss();

            if (uploaded) {
                DialogUtil.showMessageDialog(getContext(), getString(R.string.str_general_success),
                        getString(R.string.str_settings_fw_upload_success), new DialogUtil.OkListener() {
                            @Override
                            public void onOk() {
                                getActivity().finish();
                            }
                        });
            } else {
                DialogUtil.showMessageDialog(getContext(), getString(R.string.str_general_error),
                        getString(R.string.str_settings_fw_update_failed), null);
            }

            super.onPostExecute(uploaded);
        }
    }

}
