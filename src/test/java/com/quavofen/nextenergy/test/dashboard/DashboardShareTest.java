package com.quavofen.nextenergy.test.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.api.HemsApi;
import app.account.session.UserAccountManager;
import app.log.UserApiClient;
import app.parser.member.InvitationIdParser.InvitationId;
import app.parser.servicearea.ServiceAreaIdDefaultParser.ServiceAreaIdDefaultResult;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.adapter.BaseItemAdapter;
import com.quavofen.ecogenie.ui.dashboard.manage.ManageMainFragment;
import com.quavofen.ecogenie.ui.dashboard.manage.ShareListFragment;
import com.quavofen.ecogenie.ui.dashboard.share.item.GatewayShareItem;
import com.quavofen.ecogenie.ui.dashboard.share.item.InvitationShareItem;
import com.quavofen.nextenergy.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Issue 8, sharing: an invitation made at the cloud stand-in is accepted from the share list of the
 * Manage tab, and the shared gateway then shows in that list.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardShareTest extends DashboardTestBase {

    private static final String OWNER = "owen@example.com";
    private static final String OWNER_PASSWORD = "Owner1234";
    private static final String SHARED_GW = "gw-shared";

    @Test
    public void anInvitationAcceptedFromTheShareListBringsTheGatewayIntoTheList() throws Exception {
        createCloudUser(EMAIL);
        standIns.cognito.addUser(OWNER, OWNER, OWNER_PASSWORD, true);
        signIn(OWNER, OWNER_PASSWORD);
        createCloudUser(OWNER);
        Reply<ServiceAreaIdDefaultResult> area = new Reply<>();
        HemsApi.createServiceArea(app, SHARED_GW, area);
        int areaId = area.await().serviceAreaId.intValue();
        Reply<Void> device = new Reply<>();
        HemsApi.addDeviceToServiceArea(app, areaId, SHARED_GW, device);
        device.await();
        Reply<InvitationId> invited = new Reply<>();
        HemsApi.inviteMember(app, areaId, EMAIL, invited);
        invited.await();
        signIn(EMAIL, PASSWORD);
        UserAccountManager.getInstance(app).setUserId(UserAccountManager.getInstance(app).getCredentialsProvider().getIdentityId());

        DashboardActivity activity = openDashboard();
        ((BottomNavigationView) activity.findViewById(R.id.activity_dashboard_bottom_navigation))
                .setSelectedItemId(R.id.dashboard_bottom_menu_manager);
        await("manage tab", () -> page(activity) instanceof ManageMainFragment);
        activity.findViewById(R.id.fragment_dashboard_manage_main_share_relativelayout).performClick();
        await("share list", () -> page(activity) instanceof ShareListFragment);

        await("invitation listed", () -> row(activity, InvitationShareItem.class) != null);
        row(activity, InvitationShareItem.class).findViewById(R.id.recyclerview_item_share_share_item_option_icon).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.bottom_sheet_accept_textview).performClick();

        await("shared gateway listed", () -> {
            for (Object item : items(activity)) {
                if (item instanceof GatewayShareItem && SHARED_GW.equals(((GatewayShareItem) item).getKey())) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Creates the cloud user record of the signed-in user, as the sign-up flow does. */
    private void createCloudUser(String email) throws Exception {
        Map<String, String> user = new HashMap<>();
        user.put("email", email);
        user.put("username", email);
        user.put("mode", "USER");
        user.put("picture", "app://avatar1.png");
        new UserApiClient(UserAccountManager.getInstance(app).getCredentialsProvider()).createUser2(user);
    }

    private static List<?> items(DashboardActivity activity) {
        RecyclerView list = activity.findViewById(R.id.fragment_dashboard_manager_share_list_recycle_view);
        return ((BaseItemAdapter<?, ?>) list.getAdapter()).getItems();
    }

    /** The row the share list shows for the first item of this class (null while not laid out). */
    private static View row(DashboardActivity activity, Class<?> itemClass) {
        RecyclerView list = activity.findViewById(R.id.fragment_dashboard_manager_share_list_recycle_view);
        List<?> items = items(activity);
        for (int i = 0; i < items.size(); i++) {
            if (itemClass.isInstance(items.get(i))) {
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1920);
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                return holder == null ? null : holder.itemView;
            }
        }
        return null;
    }
}
