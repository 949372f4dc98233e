package com.quavofen.nextenergy.test.accountui;

import static com.quavofen.nextenergy.test.accountui.AccountUiSupport.click;
import static com.quavofen.nextenergy.test.accountui.AccountUiSupport.ok;
import static com.quavofen.nextenergy.test.accountui.AccountUiSupport.waitDialog;
import static com.quavofen.nextenergy.test.accountui.AccountUiSupport.waitFor;
import static com.quavofen.nextenergy.test.accountui.AccountUiSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import app.config.AppConfig;
import app.gateway.manager.GatewayManager;
import app.log.TemperaturePrefs;

import com.mirilin.lib.NDContext;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGatewayManager;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.quavofen.ecogenie.ui.notification.NotificationSettingsActivity;
import com.quavofen.nextenergy.R;
import com.quavofen.nextenergy.camerastream.NextCamV2Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import java.util.concurrent.atomic.AtomicReference;

import standin.gateway.GatewayStandIn;

/**
 * Issue 13, the gateway's screens against the gateway stand-in: NotificationSettingsActivity saves
 * temperature bounds as rules on the gateway and sets a motion sensor's sensitivity; the camera
 * screen plays the gateway's stream through the player stand-in and saves a snapshot.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayScreensTest {

    private static final String GW_ID = "0011aabbccdd-0000-0000-0000-000000a1";
    private static final String PASSWORD = "secret-1";
    private static final String THERMO = "pixi-ht-0001";
    private static final String MOTION = "pixi-g-0001";

    private Application app;
    private GatewayStandIn gateway;
    private GatewayManager manager;

    @Before
    public void connectGateway() throws Exception {
        app = AccountUiSupport.startApp();
        gateway = new GatewayStandIn(GW_ID, "Living room cube", PASSWORD).start();
        gateway.addAccessory(THERMO, "Pixi-HT", "Bedroom");
        gateway.addAccessory(MOTION, "Pixi-G", "Hall");
        manager = GatewayManager.getInstance(app);

        AtomicReference<NDGateway> found = new AtomicReference<>();
        NDGatewayManager.INewNDGatewayListener listener = gw -> {
            if (GW_ID.equals(gw.getID())) {
                found.set(gw);
            }
        };
        manager.addNewNDGatewayListener(listener);
        manager.startServiceDiscovery();
        GenericNDGateway gw = (GenericNDGateway) waitFor("the gateway", found::get);
        manager.removeNewNDGatewayListener(listener);

        AtomicReference<Object> result = new AtomicReference<>();
        manager.associate(gw, "app-under-test", PASSWORD, callback(result));
        waitUntil("association", () -> result.get() != null);
        gateway.setAnnouncing(false);
        gw.mqttPort = gateway.getMqttPort();
        gateway.publishAccessories();
        result.set(null);
        gw.connect(NDContext.getNDContext(app), "app-under-test", callback(result));
        waitUntil("the connection", () -> Boolean.TRUE.equals(result.get()));
        connected = gw;
    }

    private GenericNDGateway connected;

    @After
    public void stopGateway() throws Exception {
        if (manager.isServiceDiscoveryStarted()) {
            manager.stopServiceDiscovery();
        }
        gateway.stop();
        AccountUiSupport.dropSingletons();
    }

    private static NDGateway.INDGatewayResultCallback<Void> callback(AtomicReference<Object> into) {
        return new NDGateway.INDGatewayResultCallback<Void>() {
            @Override
            public void onSuccess(NDGateway gw, Void unused) {
                into.set(Boolean.TRUE);
            }

            @Override
            public void onFailure(NDGateway gw, Throwable error) {
                into.set(error);
            }
        };
    }

    private ActivityController<NotificationSettingsActivity> open(String accessoryId, int type) {
        Intent intent = new Intent(app, NotificationSettingsActivity.class)
                .putExtra("gateway_Id", GW_ID)
                .putExtra("accessory_Id", accessoryId)
                .putExtra("settings_type", type)
                .putExtra("min", 10)
                .putExtra("max", 30);
        return Robolectric.buildActivity(NotificationSettingsActivity.class, intent).setup();
    }

    @Test
    public void temperatureUnitSwitchAndLeavingAsksToSaveTheRulesOnTheGateway() throws Exception {
        TemperaturePrefs.setTemperatureUnit(app, 0);
        NotificationSettingsActivity settings = open(THERMO, 0).get();

        click(settings, R.id.fahrenheit);
        assertEquals(1, TemperaturePrefs.getTemperatureUnit(app));

        settings.onBackPressed();
        ok(waitDialog(app.getString(R.string.str_notification_thermo_setting_save_cancel)));
        GatewayStandIn.Message sent = gateway.awaitMessage(GW_ID + "/commands", 5000);
        assertTrue(sent.payload, sent.payload.contains("set rules"));
        waitUntil("the screen to close", settings::isFinishing);
    }

    @Test
    public void motionSensitivityIsSetOnTheSensor() {
        NotificationSettingsActivity settings = open(MOTION, 2).get();
        waitUntil("the motion sensor", () -> settings.findViewById(R.id.high) != null);
        click(settings, R.id.high);
        click(settings, R.id.ok);
        waitDialog(app.getString(R.string.str_notification_setting_config_changed));
    }

    @Test
    public void cameraStreamPlaysAndASnapshotIsSaved() throws Exception {
        try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The stream port is a setting of the gateway object, like its MQTT port.
            connected.cameraStreamingPort = camera.getLocalPort();
            Intent intent = new Intent(app, NextCamV2Activity.class).putExtra("gateway_id", GW_ID);
            NextCamV2Activity cam = Robolectric.buildActivity(NextCamV2Activity.class, intent).setup().get();
            // The host draws nothing, so the video view's texture is handed over as on a phone.
            TextureView video = cam.findViewById(R.id.videoView1);
            video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
            waitUntil("the stream to play", () -> cam.findViewById(R.id.buffering_indicator).getVisibility() == View.INVISIBLE);

            click(cam, R.id.snapshot);
            String savedTo = app.getString(R.string.str_settings_camera_snapshot_success, "");
            waitUntil("the snapshot", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(savedTo));
            String saved = String.valueOf(ShadowToast.getTextOfLatestToast()).substring(savedTo.length());
            assertTrue(saved, new File(AppConfig.storageDirectory, saved).length() > 0);
        }
    }
}
