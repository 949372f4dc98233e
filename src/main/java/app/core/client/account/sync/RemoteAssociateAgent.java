/*
 * Associates with the remote service each device in a list of service areas that the local
 * association store does not already hold, then reports when all of them have been handled.
 * associateCubes counts the devices and either calls back at once or schedules an AssociateTask on
 * the shared executor. The task walks every device: known cubes count a latch down directly, and
 * the rest go through associateDevice, whose API callback counts the latch down on success and on
 * failure alike. The task blocks on that latch before calling onComplete. Each success registers
 * the returned token with GatewayManager as a paired gateway.
 */
package app.core.client.account.sync;

import android.content.Context;

import app.api.HemsApi;
import app.api.HemsApi.ApiCallback;
import app.parser.member.AuthTokenParser.AuthToken;
import app.parser.member.ServiceAreaListParser.ServiceAreaList;
import app.gateway.manager.GatewayManager;
import app.model.AssociatedCube;
import app.model.AssociationManager;
import app.util.ApplicationHelper;
import app.log.AppLog;
import com.mirilin.lib.internal.gateway.operation.execute.ExecuteManager;
import com.mirilin.lib.internal.gateway.operation.execute.TaskRunnableBasic;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class RemoteAssociateAgent {

    private static RemoteAssociateAgent instance;

    private Context context;
    private List<ServiceAreaList.ServiceArea> serviceAreas;

    private RemoteAssociateAgent(Context context) {
        this.context = context;
    }

    /**
     * Keeps one instance, so the context from the first call is the one used by every later
     * association; contexts passed to later calls are ignored.
     */
    public static RemoteAssociateAgent getInstance(Context context) {
        if (instance == null) {
            instance = new RemoteAssociateAgent(context);
        }
        return instance;
    }

    public interface AssociateCallback {
        void onComplete();
    }

    public void associateCubes(List<ServiceAreaList.ServiceArea> areas, AssociateCallback callback) {
        serviceAreas = areas;
        int realDeviceSize = 0;
        for (ServiceAreaList.ServiceArea area : serviceAreas) {
            realDeviceSize += area.devices.size();
        }
        // With no devices at all, nothing is scheduled and callback.onComplete is called at once.
        if (realDeviceSize == 0) { callback.onComplete(); return; }

        ExecuteManager.getInstance().executeOnExecutor(new AssociateTask(areas, callback));
    }

    /**
     * Passes no latch, so nothing waits on this call and no completion is reported; the only
     * visible effect is the paired gateway added on success.
     */
    public void associateCube(AssociatedCube cube) {
        associateDevice(cube.uuid, cube.name, null);
    }

    /**
     * Both callback paths count the latch down, so a failed association still lets the waiting
     * task finish. With a null latch, as from associateCube, only the success path has an effect.
     */
    private void associateDevice(final String uuid, final String name, final CountDownLatch doneLatch) {
        HemsApi.associateAgent(context, ApplicationHelper.getAppName(context), uuid, new ApiCallback<AuthToken>() {
            @Override
            public void onSuccess(AuthToken model) {
                AppLog.debugTagged("RemoteAssociateAgent", "associate success [" + uuid + " _ " + name + "]");
                GatewayManager.getInstance(context).addPairedGateway(model, uuid, name);

                if (doneLatch != null)
                    doneLatch.countDown();
            }

            @Override
            public void onFailure(Throwable throwable, int errorCode) {
                AppLog.errorTagged("RemoteAssociateAgent", "on error: " + throwable.getLocalizedMessage());

                if (doneLatch != null)
                    doneLatch.countDown();
            }
        });
    }

    private class AssociateTask implements TaskRunnableBasic {

        private final List<ServiceAreaList.ServiceArea> serviceAreas;
        private final AssociateCallback callback;
        private CountDownLatch latch;

        public AssociateTask(List<ServiceAreaList.ServiceArea> areas, AssociateCallback callback) {
            this.serviceAreas = areas;
            this.callback = callback;

            List<ServiceAreaList.ServiceAreaDevice> devices = new ArrayList<>(0);
            for (ServiceAreaList.ServiceArea area : areas) {
                devices.addAll(area.devices);
            }
            // The count equals the total device count, which matches run: each device produces
            // exactly one countDown, either directly or from its API callback. Example: areas with
            // 2 and 3 devices give a count of 5; if 2 are already known, 2 are counted down
            // directly and 3 by callbacks.
            latch = new CountDownLatch(devices.size());
        }

        @Override
        public TaskPriority getPriority() {
            return TaskPriority.URGENT;
        }

        @Override
        public void run() {
            AppLog.debugTagged("RemoteAssociateAgent", "Start execute remote associate.");
            for (ServiceAreaList.ServiceArea area : serviceAreas) {
                for (final ServiceAreaList.ServiceAreaDevice device : area.devices) {
                    AssociatedCube cube = AssociationManager.initialize(context).findCubeById(device.uuid);
                    if (cube != null) {
                        latch.countDown();
                    } else {
                        AppLog.debugTagged("RemoteAssociateAgent", "Prepare associate [" + device.uuid + " _ " + device.name + "]");
                        associateDevice(device.uuid, device.name, latch);
                    }
                }
            }
            try {
                // Blocks the executor thread until every callback has arrived; if one never
                // arrives, onComplete is never called. On interruption onComplete is skipped as
                // well.
                latch.await();
                callback.onComplete();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
