/*
 * Shows a gateway as a dashboard row and tracks two things for it: whether it can be reached and
 * whether a firmware update is available. It listens for gateway status changes. When the gateway
 * becomes READY_TO_USE, status turns NEXT and an asynchronous firmware check starts. NOT_AVAILABLE
 * and NOT_CONNECTED set status to ERROR. The firmware check reads the version the gateway reports:
 * from 3.2.21 on it compares the gateway's own update field, and older firmware is looked up
 * through ArchiveVersionChecker. Each result sets updateAvailable and passes a flag value to
 * notifyHost so the host can redraw the row.
 */
package com.quavofen.ecogenie.ui.dashboard.item;

import android.content.Context;
import android.text.TextUtils;

import app.gateway.manager.ArchiveVersionChecker;
import app.gateway.manager.GatewayManager;
import app.model.AssociatedCube;

import app.core.client.account.sync.ServiceAreaManager;

import com.quavofen.ecogenie.widget.paging.DiffListController;
import com.quavofen.nextenergy.R;
import com.quavofen.nextenergy.jsonparser.ArchiveJsonParser_v2;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGatewayFWVersion;
import com.mirilin.lib.parser.Result;

import java.util.ArrayList;

public class CubeItem extends DashboardItem implements NDGateway.INDGatewayStatusChangeListener {

    private AssociatedCube gateway;
    /**
     * Status starts as ERROR and stays there until onAvailabilityChanged reports READY_TO_USE.
     */
    private ItemStatus status = ItemStatus.ERROR;
    private boolean updateAvailable = false;

    /**
     * Holds each archive lookup callback from the moment it is registered until it reports a
     * result or an error and removes itself.
     */
    private ArrayList<ArchiveVersionChecker.ArchiveVersionCallback> pendingChecks = new ArrayList<>();

    public CubeItem(final Context context, final AssociatedCube gateway) {
        super(context);
        setGateway(gateway);
    }

    @Override
    public int getViewType() {
        // View type 2 keeps cube rows apart from empty (0), gateway (1) and accessory (3) rows.
        return 2;
    }

    @Override
    public String getKey() {
        // The key is the gateway uuid, which DashboardItem.isSameContent compares between items.
        return getGatewayId();
    }

    @Override
    public boolean isSameItem(final DiffListController.DiffItem diffItem) {
        return false;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_device_list_cube;
    }

    @Override
    public String getTitle() {
        return "Cube";
    }

    public String getDisplayName() {
        // Uses the live name from the NDGateway that GatewayManager holds for this uuid, and falls
        // back to the stored short name when there is none.
        final NDGateway ndGateway = GatewayManager.getInstance(getContext()).getNDGateway(gateway.uuid);
        if (ndGateway != null) {
            return ndGateway.getDisplayName();
        } else {
            return gateway.getShortName();
        }
    }

    public String getGatewayId() {
        return gateway.uuid;
    }

    public ItemStatus getStatus() {
        return status;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public boolean isRegistered() {
        return ServiceAreaManager.getInstance(getContext()).isAdmin(gateway.uuid);
    }

    @Override
    public void onAvailabilityChanged(final NDGateway ndGateway, final NDGateway.Availability availability) {
        // Any availability value not listed here leaves status as it was, but the host is still
        // notified below.
        switch (availability) {
            case READY_TO_USE:
                status = ItemStatus.NEXT;
                // A firmware check starts only on READY_TO_USE, and a new one starts on every such
                // report.
                checkFirmwareUpdate(ndGateway);
                break;
            case NOT_AVAILABLE:
            case NOT_CONNECTED:
                status = ItemStatus.ERROR;
                break;
        }
        notifyHost(65534);
    }

    @Override
    public void onGatewayInfoUpdated(final NDGateway ndGateway) {
        // A change in gateway info only notifies the host; status and the update flag stay as they
        // are.
        notifyHost(65528);
    }

    public void setGateway(final AssociatedCube gateway) {
        this.gateway = gateway;
    }

    private void checkFirmwareUpdate(final NDGateway ndGateway) {
        ndGateway.getFirmwareVersion(new NDGateway.INDGatewayResultCallback<Result.FirmwareInfo>() {
            // Kept on the callback object so that the nested archive callback can compare against
            // it when its own asynchronous result arrives.
            NDGatewayFWVersion currentVersion;
            @Override
            public void onSuccess(final NDGateway gatewayResult, final Result.FirmwareInfo firmwareInfo) {
                currentVersion = NDGatewayFWVersion.stringToFirmwareVersion(firmwareInfo.software);
                // For firmware at or above 3.2.21, the update field of FirmwareInfo is used
                // directly. An empty update field leaves updateAvailable unchanged and sends no
                // notification.
                if (NDGatewayFWVersion.isVersionHigherOrEqual(currentVersion, "3.2.21")) {
                    if (!TextUtils.isEmpty(firmwareInfo.update)) {
                        final NDGatewayFWVersion updateVersion = NDGatewayFWVersion.stringToFirmwareVersion(firmwareInfo.update);
                        // An update counts only if it is for the same model and strictly newer.
                        // For example, current 3.2.30 with update 3.2.31 of the same model gives
                        // true, while an equal version gives false.
                        if (NDGatewayFWVersion.isModelMatch(currentVersion, updateVersion) &&
                                NDGatewayFWVersion.isVersionHigher(updateVersion, currentVersion)) {
                            updateAvailable = true;
                            notifyHost(101);
                        } else {
                            updateAvailable = false;
                            notifyHost(102);
                        }
                    }
                } else {
                    // For older firmware, the latest version is fetched through
                    // ArchiveVersionChecker using the gateway id and the current software string.
                    final ArchiveVersionChecker archiveVersionChecker = new ArchiveVersionChecker(getContext());
                    final ArchiveVersionChecker.ArchiveVersionCallback callback = new ArchiveVersionChecker.ArchiveVersionCallback() {
                        @Override
                        public void onVersionResult(final String currentFwVer, final ArchiveJsonParser_v2.ArchiveResponse archiveResponse) {
                            final NDGatewayFWVersion archiveVersion = NDGatewayFWVersion.stringToFirmwareVersion(archiveResponse.version);
                            // A null archive version, or one that is not newer, changes nothing
                            // and sends no notification; the callback still removes itself below.
                            if (archiveVersion != null && NDGatewayFWVersion.isVersionHigher(archiveVersion, currentVersion)) {
                                // If the current version equals 3.2.6, a newer archive version is
                                // accepted even when the models differ; any other version needs a
                                // model match.
                                if (NDGatewayFWVersion.isVersionEquals(currentVersion, "3.2.6") ||
                                        NDGatewayFWVersion.isModelMatch(archiveVersion, currentVersion)) {
                                    updateAvailable = true;
                                    notifyHost(101);
                                } else {
                                    updateAvailable = false;
                                    notifyHost(102);
                                }
                            }
                            pendingChecks.remove(this);
                        }

                        @Override
                        public void onVersionError() {
                            updateAvailable = false;
                            notifyHost(102);
                            pendingChecks.remove(this);
                        }
                    };
                    // The callback is added before setCallback and execute, so a result delivered
                    // during execute finds it in the list to remove.
                    pendingChecks.add(callback);
                    archiveVersionChecker.setCallback(callback);
                    archiveVersionChecker.execute(gatewayResult.getID(), firmwareInfo.software);
                }
            }

            @Override
            public void onFailure(final NDGateway gatewayResult, final Throwable throwable) {
                // If the firmware version cannot be read, the update flag is cleared and the host
                // is told.
                updateAvailable = false;
                notifyHost(102);
            }
        });
    }

    @Override
    public int getChangeFlags(final DiffListController.DiffItem diffItem) {
        // Returns 0xFFFF for any other item, so every bit in the low 16 is reported as changed.
        return 0xFFFF;
    }
}
