/*
 * Runs the app's gateway screens under Robolectric against a local gateway object and cloud
 * objects that StandIns starts anew for each test. Setup signs in, adds three accessories to the
 * gateway, connects GatewayManager and polls until all three are filed. Each test then builds one
 * screen from an Intent and drives it with clicks, touches, pulls or pushes handed to
 * MyFCMListenerService. It checks the outcome in dialogs, views, toasts and logs, or in what the
 * gateway and cloud received. Robolectric neither draws nor hands out video surfaces, so several
 * tests draw, measure, lay out or create surfaces by hand before touching views. Waiting is done
 * by polling helpers from AccountUiSupport, and teardown stops the running parts before dropping
 * the app's singletons.
 */
package com.quavofen.nextenergy.test.accountui;

import static com.quavofen.nextenergy.test.accountui.AccountUiSupport.click;
import static com.quavofen.nextenergy.test.accountui.AccountUiSupport.ok;
import static com.quavofen.nextenergy.test.accountui.AccountUiSupport.waitDialog;
import static com.quavofen.nextenergy.test.accountui.AccountUiSupport.waitFor;
import static com.quavofen.nextenergy.test.accountui.AccountUiSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.account.session.UserAccountManager;
import app.api.HemsApi;
import app.config.AppConfig;
import app.gateway.manager.GatewayManager;
import app.log.TemperaturePrefs;
import app.model.Accessory;
import app.model.AssociationManager;
import app.model.EventMessage;
import app.util.ApplicationHelper;
import app.util.FileUriUtil;
import app.parser.servicearea.ServiceAreaIdDefaultParser;
import app.parser.servicearea.ServiceAreaIdParser;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quavofen.ecogenie.ui.cardedit.CardEditActivity;
import com.quavofen.ecogenie.ui.invite.CreateInviteActivity;
import com.quavofen.ecogenie.ui.user.SettingsMemberMgrActivity;
import com.quavofen.ecogenie.ndgateway.remote.RemoteClientService;
import com.quavofen.ecogenie.ndgateway.remote.RemoteConnectionManager;
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.quavofen.ecogenie.widget.paging.adapter.BaseRecyclerAdapter;
import com.quavofen.ecogenie.ui.notification.NotificationEventListActivity;
import com.quavofen.ecogenie.ui.notification.NotificationSettingsActivity;
import com.quavofen.ecogenie.ui.notification.event.base.EventViewModel;
import com.quavofen.ecogenie.ui.notification.events.EventDetailFragment;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.nextenergy.R;
import com.quavofen.nextenergy.camerastream.NextCamV2Activity;
import com.quavofen.nextenergy.notification.MyFCMListenerService;
import com.google.firebase.messaging.RemoteMessage;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import com.quavofen.nextenergy.test.support.TestSupport;

import standin.StandIns;
import standin.gateway.GatewayStandIn;

/**
 * The gateway's screens against the gateway and cloud stand-ins: NotificationSettingsActivity
 * saves temperature (shown in °F, saved in °C) and humidity bounds as rules on the gateway and sets a
 * motion sensor's sensitivity; the camera screen plays the gateway's stream through the player
 * stand-in and saves a snapshot; card edit reorders and hides Home's cards; the event list of each
 * kind shows its events (day before, date picker, refresh, marked read on leaving, opened by a push),
 * and a motion event opens its recording; an invitation is sent, refused for the own address and
 * answered with the already-invited and limit states.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayScreensTest {

    /**
     * Gateway id used in every Intent extra, topic and lookup below; commands sent to this gateway
     * are read back on the topic GW_ID + "/commands".
     */
    private static final String GW_ID = "0011aabbccdd-0000-0000-0000-000000a1";
    private static final String PASSWORD = "secret-1";
    /**
     * Ids of the three accessories added in setup: THERMO backs the temperature, humidity and
     * thermo event tests, MOTION the sensitivity and recording tests, and METER the energy cards
     * and budget events.
     */
    private static final String THERMO = "pixi-ht-0001";
    private static final String MOTION = "pixi-g-0001";
    private static final String METER = "meter-0001";
    private static final String EMAIL = "ann@example.com";

    /**
     * Per-test state, created afresh in connectGateway before each test and released in
     * stopGateway after it.
     */
    private Application app;
    private StandIns standIns;
    private GatewayStandIn gateway;
    private GatewayManager manager;

    @Before
    public void connectGateway() throws Exception {
        app = AccountUiSupport.startApp();
        standIns = StandIns.startAll();
        AccountUiSupport.signIn(standIns, EMAIL, "Passw0rd1");
        // Accessories added here exist before the app connects; one added later has to be
        // announced with gateway.publishAccessories(), as the low-battery test does.
        gateway = new GatewayStandIn(GW_ID, "Living room cube", PASSWORD).start();
        gateway.addAccessory(THERMO, "Pixi-HT", "Bedroom");
        gateway.addAccessory(MOTION, "Pixi-G", "Hall");
        gateway.addAccessory(METER, "SmartMeter", "Meter");
        manager = GatewayManager.getInstance(app);

        // Connecting alone does not show that the accessories are filed, so the wait that follows
        // polls for all three.
        TestSupport.connectGateway(app, manager, gateway, "app-under-test", true);
        // A sensor's screens finish at once for an accessory that the app has not filed yet.
        waitUntil("the accessories filed", () -> manager.findAccessory(THERMO) != null
                && manager.findAccessory(MOTION) != null && manager.findAccessory(METER) != null);
    }

    @After
    public void stopGateway() throws Exception {
        // JUnit runs this after every test, including a failing one; the running manager, gateway
        // and cloud are stopped before the singletons are dropped.
        TestSupport.stopAll(manager, gateway, standIns);
        AccountUiSupport.dropSingletons();
    }

    /**
     * Builds a NotificationSettingsActivity and runs it through create, start and resume; these
     * tests use settings_type 0 for temperature, 1 for humidity and 2 for motion, and min 10 / max
     * 30 seed the range that the temperature test expects in the saved rule.
     */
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
        // Unit 0 is Celsius here: after the Fahrenheit button is clicked, the stored unit reads 1.
        TemperaturePrefs.setTemperatureUnit(app, 0);
        NotificationSettingsActivity settings = open(THERMO, 0).get();

        click(settings, R.id.fahrenheit);
        assertEquals(1, TemperaturePrefs.getTemperatureUnit(app));

        // Leaving with unsaved rules raises the save-or-cancel dialog; only confirming it sends
        // the rules, which awaitMessage then expects on the commands topic within five seconds.
        settings.onBackPressed();
        ok(waitDialog(app.getString(R.string.str_notification_thermo_setting_save_cancel)));
        GatewayStandIn.Message sent = gateway.awaitMessage(GW_ID + "/commands", 5000);
        // The range shown in °F is saved in °C.
        assertTrue(sent.payload, sent.payload.contains("set rules") && sent.payload.contains("{\"LT\":10}") && sent.payload.contains("{\"GT\":30}"));
        // The screen finishes only after the save is confirmed, so waiting for it shows that the
        // dialog's OK leads on to closing.
        waitUntil("the screen to close", settings::isFinishing);

        // A humidity screen opened before any rule exists offers 60..80 % and saves it on leaving.
        Intent humidity = new Intent(app, NotificationSettingsActivity.class).putExtra("gateway_Id", GW_ID)
                .putExtra("accessory_Id", THERMO).putExtra("settings_type", 1);
        // This Intent carries no min or max extras; that is the case in which the humidity
        // defaults are offered.
        NotificationSettingsActivity second = Robolectric.buildActivity(NotificationSettingsActivity.class, humidity).setup().get();
        second.onBackPressed();
        ok(waitDialog(app.getString(R.string.str_notification_thermo_setting_save_cancel)));
        // The whole received list is searched, so the humidity rule matches whatever else was sent
        // earlier on the same topic, such as the temperature rule.
        waitUntil("the humidity rule", () -> gateway.getReceived().stream().anyMatch(m -> m.topic.equals(GW_ID + "/commands")
                && m.payload.contains("{\"LT\":60}") && m.payload.contains("{\"GT\":80}")));
        waitUntil("the second screen to close", second::isFinishing);
    }

    @Test
    public void touchingTheMinThumbRightAfterAUnitSwitchKeepsTheRange() {
        TemperaturePrefs.setTemperatureUnit(app, 0);
        NotificationSettingsActivity settings = open(THERMO, 0).get();
        // The host draws nothing, so the range 10..30 °C is drawn once as on a phone; the user then
        // switches to °F and touches the min thumb before the next draw.
        View gradient = settings.findViewById(R.id.gradient_view);
        // createBitmap needs a nonzero size, so this relies on setup() having laid the view out;
        // the bitmap is thrown away and only the draw's effect on the view matters.
        gradient.draw(new Canvas(Bitmap.createBitmap(gradient.getWidth(), gradient.getHeight(), Bitmap.Config.ARGB_8888)));
        click(settings, R.id.fahrenheit);
        // 10 °C is tick 20 of the -10..40 axis, whose ticks span the width less 26 dp on each side.
        float dp = Resources.getSystem().getDisplayMetrics().density;
        float x = 26 * dp + (gradient.getWidth() - 52 * dp) * 20 / 50;
        // A down and an up at the same spot with no move between them is a touch on the min thumb;
        // idling the main looper then runs whatever the view posted in response.
        gradient.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, 10));
        gradient.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, 10));
        shadowOf(Looper.getMainLooper()).idle();
        String min = ((TextView) settings.findViewById(R.id.min)).getText().toString();
        // 10 °C is 50 °F, so the min label must read 50 with the °F sign rather than a value left
        // over from the Celsius range.
        assertTrue(min, min.contains("50") && min.contains("\u2109"));
    }

    @Test
    public void motionSensitivityIsSetOnTheSensor() {
        NotificationSettingsActivity settings = open(MOTION, 2).get();
        // The sensitivity buttons appear only once the sensor is known, so the wait polls for the
        // high button before it is clicked.
        waitUntil("the motion sensor", () -> settings.findViewById(R.id.high) != null);
        click(settings, R.id.high);
        click(settings, R.id.ok);
        // Confirming the config-changed dialog is what finishes the screen, which the next line
        // checks at once.
        ok(waitDialog(app.getString(R.string.str_notification_setting_config_changed)));
        assertTrue(settings.isFinishing());
        // Opened again, the screen marks the sensitivity the sensor now reports.
        NotificationSettingsActivity again = open(MOTION, 2).get();
        waitUntil("the reported sensitivity", () -> again.findViewById(R.id.high) != null
                && ((TextView) again.findViewById(R.id.high)).getCurrentTextColor() == Color.BLACK);
        assertFalse(((TextView) again.findViewById(R.id.low)).getCurrentTextColor() == Color.BLACK);
    }

    @Test
    public void cameraStreamPlaysAndASnapshotIsSaved() throws Exception {
        // The screen plays the stream from the port the gateway listens on (554).
        Intent intent = new Intent(app, NextCamV2Activity.class).putExtra("gateway_id", GW_ID);
        NextCamV2Activity cam = Robolectric.buildActivity(NextCamV2Activity.class, intent).setup().get();
        // The host draws nothing, so the video view's texture is handed over as on a phone.
        TextureView video = cam.findViewById(R.id.videoView1);
        // The listener is called by hand with a 640×360 size, because no real texture ever becomes
        // available on the host.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        // The buffering indicator turning invisible is taken as the sign that frames are arriving.
        waitUntil("the stream to play", () -> cam.findViewById(R.id.buffering_indicator).getVisibility() == View.INVISIBLE);

        click(cam, R.id.snapshot);
        // Formatting the success text with an empty file name yields its fixed prefix; whatever
        // follows that prefix in the toast is the saved file's name.
        String savedTo = app.getString(R.string.str_settings_camera_snapshot_success, "");
        // String.valueOf turns a missing toast into "null", so the check stays false instead of
        // throwing until the snapshot toast appears.
        waitUntil("the snapshot", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(savedTo));
        String saved = String.valueOf(ShadowToast.getTextOfLatestToast()).substring(savedTo.length());
        // File.length() is 0 for a file that does not exist, so this fails both when nothing was
        // written and when the file is empty.
        assertTrue(saved, new File(AppConfig.storageDirectory, saved).length() > 0);
    }

    @Test
    public void startingTheCameraStreamLogsTheStreamPath() {
        Intent intent = new Intent(app, NextCamV2Activity.class).putExtra("gateway_id", GW_ID);
        NextCamV2Activity cam = Robolectric.buildActivity(NextCamV2Activity.class, intent).setup().get();
        TextureView video = cam.findViewById(R.id.videoView1);
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        waitUntil("the stream path in the log", () -> ShadowLog.getLogsForTag("ln.nd").stream()
                .anyMatch(log -> log.msg.contains("[][#0]rtsp://") && log.msg.endsWith(":554/nextcam")));
    }

    /** The order of the saved cards (type:accessory) that Home's list shows. */
    private static List<String> homeCards(DashboardActivity dashboard) {
        RecyclerView list = dashboard.findViewById(R.id.fragment_dashboard_recycler_view);
        List<String> shown = new ArrayList<>();
        // The items are walked in adapter order, so the returned list keeps Home's order; each
        // entry has the form viewType:accessoryId.
        for (Object item : ((BaseRecyclerAdapter<?, ?>) list.getAdapter()).getItems()) {
            BaseCardData card = (BaseCardData) item;
            // Items with a negative view type are left out, so only cards count toward the four
            // that the card-edit test waits for.
            if (card.getViewType() >= 0) {
                shown.add(card.getViewType() + ":" + card.getAccessoryId());
            }
        }
        return shown;
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time and event time are both now; the final 0 is the meta state, meaning no
        // modifier keys are held.
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void cardEditReordersByDragAndHidesACardAndHomeShowsTheSavedOrder() throws Exception {
        // Makes binding to RemoteClientService fail under Robolectric, so Home starts without that
        // service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, RemoteClientService.class));
        ActivityController<DashboardActivity> home = Robolectric.buildActivity(DashboardActivity.class).setup();
        // The meter's three energy cards and the thermo card, in the order Home saved.
        waitUntil("Home's cards", () -> homeCards(home.get()).size() == 4);
        List<String> before = homeCards(home.get());
        // As on a phone, the editor starts before Home stops.
        home.pause();
        ActivityController<CardEditActivity> editing = Robolectric.buildActivity(CardEditActivity.class).setup();
        // Home is stopped only after the editor is set up, which completes the hand-over order
        // described above.
        home.stop();
        CardEditActivity edit = editing.get();
        RecyclerView list = (RecyclerView) ((ViewGroup) edit.findViewById(R.id.activity_card_edit_fragment_container)).getChildAt(0);
        // A view holder at position 3 means four rows are bound, which the hide and the drag below
        // both need.
        waitUntil("the card rows", () -> list.findViewHolderForAdapterPosition(3) != null);
        // The third card is hidden; the drag after it is saved on its own.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.show).performClick();
        // The first card is dragged by its handle below the second one.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        View handle = row.findViewById(R.id.drag);
        // The handle's centre in list coordinates: y adds the row's top in the list to the
        // handle's top within the row.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // The finger moves in steps, as on a screen; the first one hands the gesture to the drag.
        for (float step = 0.4f; step < 1.3f; step += 0.4f) {
            // step takes 0.4, 0.8 and just over 1.2 (float addition), which is still below 1.3, so
            // three moves are sent, each followed by 50 ms of main-looper time for the list to
            // handle it.
            list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y + row.getHeight() * step));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The finger lifts at 1.2 row heights below the start; a further second of looper time
        // lets the list finish the drop before the editor pauses.
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y + row.getHeight() * 1.2f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The editor pauses, Home restarts, starts and resumes, and only then is the editor
        // stopped and destroyed, as when going back on a phone.
        editing.pause();
        home.restart().start().resume();
        editing.stop().destroy();
        // Worked example: with Home's cards [A, B, C, D], hiding C and dragging A below B leaves
        // [B, A, D].
        List<String> expected = Arrays.asList(before.get(1), before.get(0), before.get(3));
        waitUntil("Home's new order", () -> homeCards(home.get()).equals(expected));
    }

    @Test
    public void smartMeterEventsOfTheDayComeFromTheCloud() throws Exception {
        // Two cloud events for the meter: an over-budget one stamped now and, further down, a
        // budget warning one second later. The list is expected to read both from the cloud.
        JsonObject event = new JsonObject();
        event.addProperty("timestamp", System.currentTimeMillis());
        event.addProperty("accessory_uid", METER);
        event.addProperty("gateway_uid", GW_ID);
        event.addProperty("char_type", "88e0");
        JsonObject trigger = new JsonObject();
        trigger.addProperty("trigger_reason", "over_budget");
        JsonArray triggers = new JsonArray();
        triggers.add(trigger);
        event.add("trigger", triggers);
        standIns.cloud.addEvent(GW_ID, event);
        // A budget warning for 90 used of 150 tells what is left.
        JsonObject warning = event.deepCopy();
        warning.addProperty("timestamp", System.currentTimeMillis() + 1000);
        warning.addProperty("value", "90");
        JsonObject budget = new JsonObject();
        budget.addProperty("value", 150);
        JsonObject period = new JsonObject();
        // The period bounds only fill the budget's period object; nothing in this test checks
        // them.
        period.addProperty("begin", 1000L);
        period.addProperty("end", 2000L);
        budget.add("period", period);
        JsonObject left = warning.getAsJsonArray("trigger").get(0).getAsJsonObject();
        left.addProperty("trigger_reason", "budget_warning");
        left.add("budget", budget);
        standIns.cloud.addEvent(GW_ID, warning);

        Intent intent = new Intent(app, NotificationEventListActivity.class)
                .putExtra("gateway_Id", GW_ID)
                .putExtra("accessory_Id", METER);
        NotificationEventListActivity events = Robolectric.buildActivity(NotificationEventListActivity.class, intent).setup().get();
        // The expected row is built from the app's own string and the name GatewayManager filed
        // for the meter, so it follows whatever name was filed.
        String text = app.getString(R.string.str_notification_over_budget_data,
                GatewayManager.getInstance(app).findAccessory(METER).getName());
        waitUntil("the event row", () -> AccountUiSupport.shows(events.getWindow().getDecorView(), text));
        // With 90 used of 150, 60 is left and 60 / 150 = 40 %; those are the two values passed,
        // and the first argument is left empty.
        String warned = app.getString(R.string.str_notification_budget_warning, "", "60", "40%");
        // The row shows the text's last part.
        waitUntil("the budget warning", () -> AccountUiSupport.shows(events.getWindow().getDecorView(),
                warned.substring(warned.lastIndexOf(": ") + 2)));
    }

    /** Hands the app a sensor push as the push service delivers it. */
    private static void pushPixi(JSONObject pixi, String alert, String category) throws Exception {
        // ts is whole seconds as a string, while the callers' pixi timestamps are in milliseconds;
        // the pixi object goes in as a JSON string nested inside the message.
        JSONObject message = new JSONObject().put("ts", String.valueOf(System.currentTimeMillis() / 1000))
                .put("aps", new JSONObject().put("alert", alert).put("category", category))
                .put("pixi", pixi.toString());
        Bundle data = new Bundle();
        data.putString("from", "42");
        data.putString("message", message.toString());
        // A fresh service is created for each push and handed a RemoteMessage built from the
        // bundle, the form onMessageReceived takes.
        Robolectric.buildService(MyFCMListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private NotificationEventListActivity openEvents(String accessoryId) {
        Intent intent = new Intent(app, NotificationEventListActivity.class)
                .putExtra("gateway_Id", GW_ID)
                .putExtra("accessory_Id", accessoryId);
        // Only the gateway and accessory ids are passed, with no day, so the list opens on today
        // as the event-list test shows.
        return Robolectric.buildActivity(NotificationEventListActivity.class, intent).setup().get();
    }

    /** The thermo row of a reading outside the range 10..30 °C. */
    private String thermoRow(double value) {
        String range = app.getString(R.string.str_notification_trigger_condition_outside, "10\u00B0C", "30\u00B0C");
        // For 35.0 this gives "35.0°C", two tabs and then the condition in brackets; a double such
        // as 35.0 concatenates as "35.0".
        return value + "\u00B0C\t\t(" + app.getString(R.string.str_notification_trigger_condition, range) + ")";
    }

    @Test
    public void eventListAddsTheDayBeforePicksADayRefreshesAndLeavingMarksAllRead() throws Exception {
        // The trigger attached to each out-of-range reading: above 30 or below 10, with the
        // operator or joining the two bounds.
        JSONArray outside = new JSONArray().put(new JSONObject().put("trigger_reason", "outside").put("operator", "or")
                .put("value", new JSONArray().put(new JSONObject().put("GT", 30)).put(new JSONObject().put("LT", 10))));
        // Only the hour is set; minutes and seconds keep the current time, so each event lands
        // around midday on its day, well clear of midnight either way.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        long day = 86_400_000L;
        // Today's reading that left the range 10..30 a rule watches is listed, the plain one after it not.
        gateway.recordEvent(THERMO, "ff01", "11", 35.0, noon.getTimeInMillis(), outside);
        // 25.0 lies inside the range and is recorded as a plain value one second after the 35.0
        // event, so it must not be listed.
        gateway.recordValue(THERMO, "ff01", "11", 25.0, noon.getTimeInMillis() + 1000);
        // Yesterday's and the three-days-ago events are recorded now but must not show until the
        // list reaches their day.
        gateway.recordEvent(THERMO, "ff01", "11", 36.0, noon.getTimeInMillis() - day, outside);
        gateway.recordEvent(THERMO, "ff01", "11", 37.0, noon.getTimeInMillis() - 3 * day, outside);
        Intent intent = new Intent(app, NotificationEventListActivity.class)
                .putExtra("gateway_Id", GW_ID)
                .putExtra("accessory_Id", THERMO);
        ActivityController<NotificationEventListActivity> controller = Robolectric.buildActivity(NotificationEventListActivity.class, intent).setup();
        NotificationEventListActivity events = controller.get();
        View root = events.getWindow().getDecorView();
        waitUntil("today's event", () -> AccountUiSupport.shows(root, thermoRow(35.0)));
        // At first neither yesterday's row nor the plain 25.0 reading may be on screen.
        assertFalse(AccountUiSupport.shows(root, thermoRow(36.0)) || AccountUiSupport.shows(root, "25.0\u00B0C"));

        // Pulling up at the list's end adds the day before.
        SwipyRefreshLayout.OnRefreshListener pull = (SwipyRefreshLayout.OnRefreshListener) events.getSupportFragmentManager()
                .findFragmentById(R.id.activity_notification_settings_fragment_container);
        pull.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        // Both rows must be shown, so the day before is added to today's rows rather than
        // replacing them.
        waitUntil("yesterday's event", () -> AccountUiSupport.shows(root, thermoRow(36.0)) && AccountUiSupport.shows(root, thermoRow(35.0)));

        // The date above the list opens a picker; the picked day is shown alone.
        click(events, R.id.fragment_event_list_date_tv);
        // The click opens a DatePickerDialog, found as Robolectric's latest dialog; updateDate
        // takes a zero-based month, which Calendar.MONTH already is.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(noon.getTimeInMillis() - 3 * day);
        picker.updateDate(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 37.0 appears and 35.0 goes, because a picked day is shown on its own.
        waitUntil("the picked day's event", () -> AccountUiSupport.shows(root, thermoRow(37.0)) && !AccountUiSupport.shows(root, thermoRow(35.0)));
        // The label is formatted as weekday, short month and day in the default locale, the same
        // pattern this expectation uses.
        assertEquals(new SimpleDateFormat("E, MMM d").format(picked.getTime()),
                ((TextView) events.findViewById(R.id.fragment_event_list_date_tv)).getText().toString());

        // Pulling down fetches that day again from the gateway.
        gateway.recordEvent(THERMO, "ff01", "11", 38.0, noon.getTimeInMillis() - 3 * day + 1000, outside);
        pull.onRefresh(SwipyRefreshLayoutDirection.TOP);
        waitUntil("the day's new event", () -> AccountUiSupport.shows(root, thermoRow(38.0)));

        // Leaving the list marks its events read: the dashboard's unread count drops to none.
        Integer[] unread = {null};
        // observeForever needs no lifecycle owner, so the count keeps arriving while the activity
        // pauses.
        new EventViewModel(app).countByStatus(EventMessage.MessageStatus.NOT_READ).observeForever(count -> unread[0] = count);
        waitUntil("unread events", () -> unread[0] != null && unread[0] > 0);
        // Pausing, the first step of leaving, is enough to mark the events read; the wait then
        // expects a count of zero.
        controller.pause();
        waitUntil("all events read", () -> unread[0] == 0);
    }

    @Test
    public void aSensorsPushAndTheMetersBudgetAndSaleEnergyPushesOpenTheirEventLists() throws Exception {
        // The push names THERMO, so the wait makes sure the manager knows the sensor before the
        // push arrives.
        waitUntil("the thermo sensor", () -> GatewayManager.getInstance(app).findAccessory(THERMO) != null);
        JSONObject pixi = new JSONObject().put("uuid", THERMO).put("accessory_uid", THERMO).put("gateway_uid", GW_ID)
                .put("iid", GatewayStandIn.iid("ff01", "11")).put("timestamp", System.currentTimeMillis());
        JSONObject message = new JSONObject().put("ts", String.valueOf(System.currentTimeMillis() / 1000))
                .put("aps", new JSONObject().put("alert", "Living room cube: Bedroom: check the sensor").put("category", "ff01|0099"))
                .put("pixi", pixi.toString());
        Bundle data = new Bundle();
        data.putString("from", "42");
        data.putString("message", message.toString());
        // One service instance receives all three pushes in this test; the bundle and message
        // objects are reused and rewritten between them.
        MyFCMListenerService service = Robolectric.buildService(MyFCMListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));

        // The tap opens the dashboard with the sensor's event list on top.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSavedIntents returns the stack of Intents that the notification's PendingIntent
        // starts; index 1 is checked to be the event list and is then built as an activity.
        Intent[] stack = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntents();
        assertEquals(NotificationEventListActivity.class.getName(), stack[1].getComponent().getClassName());
        NotificationEventListActivity events = Robolectric.buildActivity(NotificationEventListActivity.class, stack[1]).setup().get();
        // The row shows the alert's last part.
        waitUntil("the pushed event", () -> AccountUiSupport.shows(events.getWindow().getDecorView(), "check the sensor"));

        // The meter's weekly budget report opens the meter's list, which shows how far the week went over the budget.
        JSONObject report = new JSONObject().put("uuid", METER).put("accessory_uid", METER).put("gateway_uid", GW_ID).put("iid", 1)
                .put("timestamp", System.currentTimeMillis()).put("value", 112.4).put("trigger", new JSONArray()
                        .put(new JSONObject().put("trigger_reason", "budget_report").put("budget", new JSONObject().put("value", 100))));
        // message.put replaces aps in place and the bundle key is overwritten, so this push
        // differs from the first only in aps and pixi; its ts is still the first push's.
        data.putString("message", message.put("aps", new JSONObject().put("alert", "Weekly report").put("category", "288|88e0"))
                .put("pixi", report.toString()).toString());
        service.onMessageReceived(new RemoteMessage(data));
        // The second notification posted belongs to this push and is read back at index 1.
        Intent[] meter = shadowOf(shadowOf(notifications).getAllNotifications().get(1).contentIntent).getSavedIntents();
        View list = Robolectric.buildActivity(NotificationEventListActivity.class, meter[1]).setup().get().getWindow().getDecorView();
        // 112.4 against a budget of 100 is 12.4 over; the expected text is built with 12.
        String over = app.getString(R.string.str_notification_weekly_budget_report_over, manager.findAccessory(METER).getName(), "12");
        // The row shows the text's last part, as it shows the alert's.
        waitUntil("the budget report", () -> AccountUiSupport.shows(list, over.substring(over.lastIndexOf(": ") + 2)));
        // A sale-energy alert of the meter has no text of the app's own: its row shows the alert's.
        report.put("timestamp", System.currentTimeMillis() + 1000).getJSONArray("trigger").getJSONObject(0).put("trigger_reason", "sale_energy");
        data.putString("message", message.put("aps", new JSONObject().put("alert", "Cube: Meter: energy sold above the alert")
                .put("category", "288|88e0")).put("pixi", report.toString()).toString());
        service.onMessageReceived(new RemoteMessage(data));
        waitUntil("the sale-energy alert", () -> AccountUiSupport.shows(list, "energy sold above the alert"));
    }

    @Test
    public void aSensorsPushIsFiledUnderItsAccessoryUidNotThePushUuid() throws Exception {
        waitUntil("the thermo sensor", () -> GatewayManager.getInstance(app).findAccessory(THERMO) != null);
        // "uuid" is the app the push was subscribed for; "accessory_uid" names the sensor.
        JSONObject pixi = new JSONObject().put("uuid", ApplicationHelper.getAppName(app)).put("accessory_uid", THERMO)
                .put("gateway_uid", GW_ID).put("iid", GatewayStandIn.iid("ff01", "11")).put("timestamp", System.currentTimeMillis());
        pushPixi(pixi, "Living room cube: Bedroom: sensor moved", "ff01|0099");

        View root = openEvents(THERMO).getWindow().getDecorView();
        // The row turning up in THERMO's list shows that the event was filed by accessory_uid,
        // even though uuid here is the app's name.
        waitUntil("the pushed event", () -> AccountUiSupport.shows(root, "sensor moved"));
    }

    @Test
    public void aTemperaturePushInFahrenheitShowsTheRangeRounded() throws Exception {
        // Unit 1 is Fahrenheit, as the settings test reads it back after the °F button is clicked.
        TemperaturePrefs.setTemperatureUnit(app, 1);
        waitUntil("the thermo sensor", () -> GatewayManager.getInstance(app).findAccessory(THERMO) != null);
        // 21.0 °C is 69.8 °F, outside the range 21..30 °C that a rule watches.
        JSONObject pixi = new JSONObject().put("uuid", THERMO).put("accessory_uid", THERMO).put("gateway_uid", GW_ID)
                .put("iid", GatewayStandIn.iid("ff01", "11")).put("timestamp", System.currentTimeMillis()).put("value", 21.0)
                .put("trigger", new JSONArray().put(new JSONObject().put("trigger_reason", "outside").put("operator", "or")
                        .put("value", new JSONArray().put(new JSONObject().put("GT", 30)).put(new JSONObject().put("LT", 21)))));
        pushPixi(pixi, "Living room cube: Bedroom: out of range", "ff01|0011");

        View root = openEvents(THERMO).getWindow().getDecorView();
        // The bounds convert as 21 × 9 / 5 + 32 = 69.8, shown as 70, and 30 × 9 / 5 + 32 = 86; the
        // reading itself keeps one decimal as 69.8.
        String range = app.getString(R.string.str_notification_trigger_condition_outside, "70\u00B0F", "86\u00B0F");
        waitUntil("the event in °F", () -> AccountUiSupport.shows(root,
                "69.8\u00B0F\t\t(" + app.getString(R.string.str_notification_trigger_condition, range) + ")"));
    }

    @Test
    public void omronAndBeepListsShowTheirLowBatteryEventsFromTheGateway() throws Exception {
        // Each row holds an id, a model and a code; the model also serves as the accessory's name
        // and location.
        String[][] kinds = {{"omron-0001", "2JCIE-BL01", "ef01"}, {"beep-0001", "Beep-HTIR", "7501"}};
        for (String[] kind : kinds) {
            gateway.addAccessory(kind[0], kind[1], kind[1]);
            // A low-battery event with the value true and no triggers, stamped now so that it
            // falls on today's list.
            gateway.recordEvent(kind[0], kind[2], "68", true, System.currentTimeMillis(), new JSONArray());
        }
        // Accessories added after connecting reach the app only once the gateway publishes its
        // accessory list again.
        gateway.publishAccessories();
        String low = app.getString(R.string.str_notification_low_battery);
        for (String[] kind : kinds) {
            // kind is effectively final inside the loop body, so the lambdas can capture it for
            // that round.
            waitUntil(kind[1], () -> GatewayManager.getInstance(app).findAccessory(kind[0]) != null);
            View root = openEvents(kind[0]).getWindow().getDecorView();
            waitUntil(kind[1] + "'s low battery row", () -> AccountUiSupport.shows(root, low));
        }
    }

    @Test
    public void motionEventOpensItsRecordingWhichPlaysWithItsMarker() throws Exception {
        // A 10-second recording that began a minute ago, with 4096 zero bytes as its file, and two
        // motion events half a second and one and a half seconds into it.
        long start = System.currentTimeMillis() - 60000;
        gateway.addRecording(start, 10000, new byte[4096]);
        gateway.recordEvent(MOTION, "ff01", "22", true, start + 500, new JSONArray());
        gateway.recordEvent(MOTION, "ff01", "22", false, start + 1500, new JSONArray());

        EventDetailFragment detail = openRecording();
        // The second event's marker is reached while the recording plays.
        TextView message = detail.getView().findViewById(R.id.textview_message);
        // The second event's text is the sensor's location "Hall", a tab, and then the
        // button-pressed string.
        String pressed = "Hall\t" + app.getString(R.string.str_notification_event_button_pressed);
        // A 20-second deadline bounds the loop; each round gives the main looper 10 ms and lets 20
        // ms of wall clock pass.
        long end = System.currentTimeMillis() + 20000;
        while (!pressed.equals(message.getText().toString())) {
            assertTrue("timed out waiting for the second marker", System.currentTimeMillis() < end);
            // The player's clock is the host's: it runs slower than the progress ticks, so that a
            // tick lands inside each marker's second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(20);
        }

        // The recording is saved among the downloads and shared from there.
        Robolectric.setupContentProvider(AccountUiSupport.MediaDownloads.class, MediaStore.AUTHORITY);
        Uri saved = ContentUris.withAppendedId(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL), 1);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Bytes written to that Uri go into this buffer, so its size shows how much of the
        // recording was saved.
        shadowOf(app.getContentResolver()).registerOutputStream(saved, file);
        // The expected name is the gateway's name, a dash, the recording's start time as
        // yyyy-MMdd-HHmmss, and .mp4.
        String fileName = gateway.getName() + "-" + new SimpleDateFormat("yyyy-MMdd-HHmmss").format(new Date(start)) + ".mp4";
        click(detail.getView(), R.id.textview_download);
        ok(waitDialog(app.getString(R.string.str_notification_download_video_success, "ExampleVendor_App/Recording/" + fileName)));
        // 4096 is the size of the recording added at the start of the test.
        assertEquals(4096, file.size());
        click(detail.getView(), R.id.imageview_share);
        // Sharing starts a chooser whose EXTRA_INTENT carries the share intent; that intent's
        // stream must be the downloads Uri just written.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(saved, share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Before Android Q the same file is shared from the Downloads folder through the manifest's FileProvider.
        // The host keeps its public folders apart from external storage; a phone keeps them in it.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        File before = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ExampleVendor_App/Recording/" + fileName);
        // FileUriUtil.getFileUri is expected to return the provider's Uri, with the file name
        // encoded after recordings/.
        assertEquals(Uri.parse("content://com.example.app.provider/recordings/" + Uri.encode(fileName)), FileUriUtil.getFileUri(app, before));
    }

    @Test
    public void aRecordingPlayingInLandscapeShowsItsHiddenControlsAgainOnATapOfTheVideo() throws Exception {
        // Adds the landscape qualifier for the rest of this test, so activities built from here on
        // get the landscape layout.
        RuntimeEnvironment.setQualifiers("+land");
        long start = System.currentTimeMillis() - 120000;
        // A 60-second recording, so playback is still running when the controls hide after five
        // seconds.
        gateway.addRecording(start, 60000, new byte[4096]);
        gateway.recordEvent(MOTION, "ff01", "22", true, start + 500, new JSONArray());

        EventDetailFragment detail = openRecording();
        View controls = detail.getView().findViewById(R.id.controllers);
        // In landscape the controls hide five seconds into the playback.
        waitUntil("the controls to hide", () -> !controls.isShown());
        // The tap on the video is followed by idling the looper, so its handling runs before the
        // controls are checked.
        TestSupport.tap(detail.getView().findViewById(R.id.videoView1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the controls stay hidden after a tap on the video", controls.isShown());
        TestSupport.tap(detail.getView().findViewById(R.id.imageView2));
    }

    /** Opens the motion sensor's first event from its list and hands the video surface over. */
    private EventDetailFragment openRecording() {
        NotificationEventListActivity events = openEvents(MOTION);
        String motion = app.getString(R.string.str_notification_event_motion_detected);
        waitUntil("the motion row", () -> AccountUiSupport.shows(events.getWindow().getDecorView(), motion));
        RecyclerView list = events.findViewById(R.id.fragment_event_list_recycler_view);
        // The host does not lay out the list by itself; measuring it and laying it out at
        // 1080×1920 gives position 0 a view holder to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        // waitFor polls until the detail fragment sits in the container the list also uses, and
        // returns it.
        EventDetailFragment detail = waitFor("the event detail", () -> (EventDetailFragment) events.getSupportFragmentManager()
                .findFragmentById(R.id.activity_notification_settings_fragment_container));
        waitUntil("the detail's views", () -> detail.getView() != null);
        // The host draws nothing, so the video surface is handed over as on a phone.
        SurfaceView video = detail.getView().findViewById(R.id.videoView1);
        // Every callback registered on the fake holder is told the surface was created, so the
        // player gets its surface as it would on a device.
        for (SurfaceHolder.Callback c : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(video.getHolder());
        }
        return detail;
    }

    @Test
    public void aMotionSensorRemovedWhileItsRecordingIsOpenIsNamedInTheError() throws Exception {
        long start = System.currentTimeMillis() - 60000;
        gateway.addRecording(start, 10000, new byte[4096]);
        gateway.recordEvent(MOTION, "ff01", "22", true, start + 500, new JSONArray());

        EventDetailFragment detail = openRecording();

        // The sensor "Hall" is removed at the gateway, as its settings screen does, while its recording is open.
        manager.getNDGateway(GW_ID).unpairAccessory(manager.getNDGateway(GW_ID).getAccessory(MOTION),
                TestSupport.resultInto(new AtomicReference<>()));
        // The open recording answers with an error naming the removed sensor Hall, and confirming
        // it finishes the activity.
        ok(waitDialog(app.getString(R.string.str_remove_accessories_error, "Hall")));
        assertTrue(detail.getActivity().isFinishing());
    }

    /**
     * Runs one cloud call and polls until it answers: box[0] holds the data and box[1] a flag,
     * which is Boolean.TRUE on success or the failure's Throwable, because the data may itself be
     * null, as with Void.
     */
    private static <T> T reply(Consumer<HemsApi.ApiCallback<T>> call) {
        Object[] box = new Object[2];
        call.accept(new HemsApi.ApiCallback<T>() {
            @Override
            public void onSuccess(T data) {
                box[0] = data;
                box[1] = Boolean.TRUE;
            }

            @Override
            public void onFailure(Throwable throwable, int status) {
                // A failure without a Throwable is turned into an Exception carrying the status,
                // so the AssertionError always has a cause to show.
                box[1] = throwable == null ? new Exception("status " + status) : throwable;
            }
        });
        waitUntil("the cloud's reply", () -> box[1] != null);
        // The identity check works because onSuccess stores the Boolean.TRUE constant itself;
        // anything else is a failure and is rethrown.
        if (box[1] != Boolean.TRUE) {
            throw new AssertionError(box[1]);
        }
        // The unchecked cast is only as right as the T that the caller's callback was typed with.
        @SuppressWarnings("unchecked") T data = (T) box[0];
        return data;
    }

    @Test
    public void invitationIsSentOnceTheOwnAddressIsRefusedAndTheLimitShown() {
        // The gateway's service area at the cloud, synced in as the app's account sync does.
        ServiceAreaIdDefaultParser.ServiceAreaIdDefaultResult area = reply(cb -> HemsApi.createServiceArea(app, "Home", cb));
        int areaId = area.serviceAreaId.intValue();
        // The explicit <Void> fixes T, since an implicitly typed lambda does not let T be inferred
        // from the call it wraps; the result is discarded.
        GatewayScreensTest.<Void>reply(cb -> HemsApi.addDeviceToServiceArea(app, areaId, GW_ID, cb));
        TestSupport.syncServiceAreas(app);

        Intent intent = new Intent(app, CreateInviteActivity.class).putExtra("gateway_id", GW_ID);
        CreateInviteActivity invite = Robolectric.buildActivity(CreateInviteActivity.class, intent).setup().get();
        ((RegexEditText) invite.findViewById(R.id.fragment_send_invite_email_regex_edit_text)).setInputString("Ann@Example.com");
        click(invite, R.id.fragment_send_invite_send_button);
        ok(waitDialog(app.getString(R.string.str_sent_share_cube_invite_member_owner_email, "Ann@Example.com")));

        ((RegexEditText) invite.findViewById(R.id.fragment_send_invite_email_regex_edit_text)).setInputString("bob@example.com");
        click(invite, R.id.fragment_send_invite_send_button);
        String sent = app.getString(R.string.str_sent_share_cube_invite_success);
        // The sent state is shown as text inside the latest dialog, so the check looks in that
        // dialog's window.
        waitUntil("the sent state", () -> AccountUiSupport.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), sent));
        // Kept here as a pending invitation of the area; the sent state's OK closes the screen.
        assertEquals("bob@example.com", AssociationManager.initialize(app).listInvitations(areaId).get(0).ownerName);
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        waitUntil("the screen to close", invite::isFinishing);

        // Reopened with the same Intent; sending the address that is now pending again yields the
        // already-invited state.
        CreateInviteActivity again = Robolectric.buildActivity(CreateInviteActivity.class, intent).setup().get();
        ((RegexEditText) again.findViewById(R.id.fragment_send_invite_email_regex_edit_text)).setInputString("bob@example.com");
        click(again, R.id.fragment_send_invite_send_button);
        String exists = app.getString(R.string.str_sent_share_cube_invite_member_exist);
        waitUntil("the already-invited state", () -> AccountUiSupport.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), exists));

        // The area's sharing limit is reached with the pending invitation.
        standIns.cloud.shareLimit = 1;
        ((RegexEditText) again.findViewById(R.id.fragment_send_invite_email_regex_edit_text)).setInputString("carol@example.com");
        click(again, R.id.fragment_send_invite_send_button);
        String limit = app.getString(R.string.str_sent_share_cube_invite_fail_limit_number);
        waitUntil("the limit state", () -> AccountUiSupport.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), limit));
    }

    @Test
    public void removingAGuestWhoHasAlreadyLeftTheAreaIsNotReportedAsDone() {
        // A guest joins the area that the gateway's association made; then the owner signs in again.
        AccountUiSupport.signIn(standIns, "bob@example.com", "Passw0rd1");
        String guest = UserAccountManager.getInstance(app).getUserId();
        ServiceAreaIdParser.ServiceAreaId joined = reply(cb -> HemsApi.addUser(app, GW_ID, cb));
        // Clearing the guest's auth, signing the owner in again and setting the user id to the
        // credentials' identity id switches the app back to the owner's account.
        UserAccountManager.getInstance(app).clearAuthState();
        TestSupport.signIn(app, EMAIL, "Passw0rd1");
        UserAccountManager.getInstance(app).setUserId(UserAccountManager.getInstance(app).getCredentialsProvider().getIdentityId());
        // The member screen is opened only once RemoteConnectionManager reports that it is
        // registered again.
        waitUntil("the relay registered again", () -> RemoteConnectionManager.getInstance(app).isRemoteRegistered());

        Intent intent = new Intent(app, SettingsMemberMgrActivity.class).putExtra("serv_area_id", joined.serviceAreaId.longValue());
        SettingsMemberMgrActivity members = Robolectric.buildActivity(SettingsMemberMgrActivity.class, intent).setup().get();
        ListView list = members.findViewById(R.id.list);
        waitUntil("the guest listed", () -> list.getCount() == 1);
        // The guest leaves on their own phone before the owner removes them here: the cloud refuses.
        standIns.cloud.area(joined.serviceAreaId.intValue()).members.remove(guest);
        // The list is measured and laid out by hand, so that child 0, the guest's row, exists for
        // the long press.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performLongClick();
        // Item 0 of the long-press menu is clicked, which leads to the removal confirmation that
        // follows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ok(waitDialog(app.getString(R.string.str_settings_remove_member_list_confirm_msg, "bob@example.com")));
        // The failure dialog is only waited for and not confirmed; the guest's row stays because
        // the cloud refused the removal.
        waitDialog(app.getString(R.string.str_settings_remove_member_list_fail));
        assertEquals(1, list.getCount());
    }
}
