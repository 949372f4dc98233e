package com.quavofen.nextenergy.test.setupui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.ui.base.BaseFlowFragment;

import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.quavofen.ecogenie.ui.accessorysetup.AccessorySetupLauncher;
import com.quavofen.ecogenie.ui.accessorysetup.chooseaccessory.ChooseAccessoryFragment;
import com.quavofen.ecogenie.ui.accessorysetup.chooseaccessory.ChooseCubeFragment;
import com.quavofen.ecogenie.ui.accessorysetup.pixi.PixiSetupFlowActivity;
import com.quavofen.ecogenie.ui.accessorysetup.smartmeter.cubechooser.CubeChooserAdapter;
import com.quavofen.nextenergy.R;

import standin.gateway.GatewayStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Issue 10, job 2: adding an accessory goes through the chosen gateway's scan. */
@RunWith(RobolectricTestRunner.class)
public class AccessorySetupTest extends SetupUiTestBase {

    private static Fragment current(Activity flow) {
        ShadowLooper.idleMainLooper();
        return ((PixiSetupFlowActivity) flow).getSupportFragmentManager().findFragmentById(R.id.content_fragment_container);
    }

    @Test
    public void chosenGatewayScansForTheFlowsAccessories() throws Exception {
        startGateway("admin-pw-2");
        GenericNDGateway gateway = connect();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AccessorySetupLauncher.start(host, AccessorySetupLauncher.SetupType.PIXI);
        Intent intent = startedFor(host, PixiSetupFlowActivity.class);
        PixiSetupFlowActivity flow = Robolectric.buildActivity(PixiSetupFlowActivity.class, intent).setup().get();

        assertEquals("set pixi 01", ((BaseFlowFragment) current(flow)).getFlowTag());
        current(flow).getView().findViewById(R.id.fragment_flow_base_next_tv).performClick();
        Fragment choose = current(flow);
        assertTrue(choose instanceof ChooseCubeFragment);
        assertFalse("nothing scanned before a gateway is chosen", published(GW_ID + "/commands", "scan") != null);

        ((ChooseCubeFragment) choose).onItemClick(new CubeChooserAdapter.GatewayItem(gateway, null, null), 0);
        assertTrue(current(flow) instanceof ChooseAccessoryFragment);

        GatewayStandIn.Message scan = awaitPublished(GW_ID + "/commands", "\"type\":\"scan\"");
        assertFalse("a plain accessory scan carries no meter id", scan.payload.contains("user_id"));
    }
}
