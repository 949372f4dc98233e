/*
 * Checks the app's associate.db through AssociationManager. The tests cover migrating a version 8
 * file with electricity plans, giving a clip thumbnail to events by gateway, replacing saved
 * events while counting unread ones, and LiveData that follows the event table. setUp clears the
 * process-wide AssociateDatabase and AssociationManager instances and deletes the file, so each
 * test starts from no database. The migration tests first write a version 8 file that the next
 * AssociationManager.initialize opens. event builds rows with a fixed message ID and read flag.
 */
package com.quavofen.nextenergy.test.shell;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import app.electricity.plan.MeterPlan;
import app.model.AssociationManager;
import app.model.EventMessage;
import app.model.RatePlan;

import com.quavofen.ecogenie.associate.db.AssociateDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.quavofen.nextenergy.test.support.TestSupport;

/** The app database (associate.db) through AssociationManager. */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Both classes keep one instance per process; each test starts from its own file.
        Field db = AssociateDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        // The old instance is closed before it is dropped, so no open connection holds the file
        // that is deleted below.
        if (db.get(null) != null) {
            ((AssociateDatabase) db.get(null)).close();
            db.set(null, null);
        }
        Field manager = AssociationManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        // Cleared too, so the manager cannot keep the closed database.
        manager.set(null, null);
        context.deleteDatabase("associate.db");
    }

    @Test
    public void version8DatabaseIsMigratedAndItsPlansRead() throws Exception {
        SQLiteDatabase old = version8Database();
        // meter-1 is a custom plan. usage_plan 30 must become capacity 30 in A, billing_date 5
        // must become billingDay 5, and level_fee 25.5 must come back as degree_fee. The extra "x"
        // key follows basic_fee, so that value ends in a comma.
        old.execSQL("INSERT INTO electricity_plan (device_uuid, electricity_plan_id, usage_plan, plan_detail, billing_date) VALUES (?, ?, ?, ?, ?)",
                new Object[]{"meter-1", MeterPlan.MiriLin_Custom.getCode(), 30, "{\"amp_level\":3,\"level_fee\":25.5,\"basic_fee\":300,\"x\":1}", 5});
        // meter-2 has plan ID 1 and only amp_size in its detail, and is expected in kVA with no
        // tariff.
        old.execSQL("INSERT INTO electricity_plan (device_uuid, electricity_plan_id, usage_plan, plan_detail, billing_date) VALUES (?, ?, ?, ?, ?)",
                new Object[]{"meter-2", 1, 6, "{\"amp_size\":6}", 20});
        // Version 8 is set after the inserts, and the file is closed so AssociationManager opens
        // it as an old database.
        old.setVersion(8);
        old.close();

        // The order of results is not relied on: the next two lines pick each plan by accessoryId.
        List<RatePlan> plans = AssociationManager.initialize(context).getRatePlans(Arrays.asList("meter-1", "meter-2"));

        assertEquals(2, plans.size());
        RatePlan custom = "meter-1".equals(plans.get(0).accessoryId) ? plans.get(0) : plans.get(1);
        RatePlan other = custom == plans.get(0) ? plans.get(1) : plans.get(0);
        assertEquals("A", custom.capacityUnit);
        assertEquals(30, custom.capacity);
        assertEquals(5, custom.billingDay);
        // The tariff is checked through its serialized JSON, where the migrated fee names appear.
        JSONObject tariff = new JSONObject(RatePlan.RatePlanJson.serializeTariff(custom.tariff));
        assertEquals(300, tariff.getDouble("basic_fee"), 0.001);
        assertEquals(25.5, tariff.getDouble("degree_fee"), 0.001);
        assertEquals("kVA", other.capacityUnit);
        assertEquals(null, other.tariff);
    }

    @Test
    public void version8CustomPlanWithBasicFeeLastIsMigrated() throws Exception {
        SQLiteDatabase old = version8Database();
        // The basic fee is the last key, so no comma follows its value.
        old.execSQL("INSERT INTO electricity_plan (device_uuid, electricity_plan_id, usage_plan, plan_detail, billing_date) VALUES (?, ?, ?, ?, ?)",
                new Object[]{"meter-1", MeterPlan.MiriLin_Custom.getCode(), 30, "{\"amp_level\":3,\"level_fee\":25.5,\"basic_fee\":300}", 5});
        old.setVersion(8);
        old.close();

        List<RatePlan> plans = AssociationManager.initialize(context).getRatePlans(Collections.singletonList("meter-1"));

        // With basic_fee last, both fees must still be read: 300 and 25.5.
        assertEquals(1, plans.size());
        JSONObject tariff = new JSONObject(RatePlan.RatePlanJson.serializeTariff(plans.get(0).tariff));
        assertEquals(300, tariff.getDouble("basic_fee"), 0.001);
        assertEquals(25.5, tariff.getDouble("degree_fee"), 0.001);
    }

    @Test
    public void clipThumbnailGoesOnlyToItsGatewaysEvents() {
        AssociationManager manager = AssociationManager.initialize(context);
        EventMessage own = event("acc-1", 100, EventMessage.MessageStatus.NOT_READ);
        own.messageId = "22";
        own.sender = "gw-1";
        own.detail = null;
        EventMessage other = event("acc-2", 100, EventMessage.MessageStatus.NOT_READ);
        other.messageId = "22";
        other.sender = "gw-2";
        other.detail = null;
        manager.saveMessage(own);
        manager.saveMessage(other);

        // Both events share messageId "22" and time 100, which lies between 50 and 150. Only the
        // sender, gw-1 or gw-2, tells them apart, and both details start null, so the thumbnail
        // must appear on acc-1 alone.
        manager.sendReply("gw-1", 50, 150, "clip-1.jpg");

        assertEquals("clip-1.jpg", manager.getMessage("acc-1").detail);
        assertEquals(null, manager.getMessage("acc-2").detail);
    }

    @Test
    public void savedEventsReplaceTheirTimeRangeAndCountUnread() {
        AssociationManager manager = AssociationManager.initialize(context);
        // Both events are unread and keyed to gw-1, so the count starts at two.
        manager.saveMessages("gw-1", Arrays.asList(event("gw-1", 100, EventMessage.MessageStatus.NOT_READ),
                event("gw-1", 200, EventMessage.MessageStatus.NOT_READ)));
        assertEquals(2, manager.countMessages("gw-1"));

        // One event at time 100, now read, is saved for the same gateway, and afterwards exactly
        // one unread event remains.
        manager.saveMessages("gw-1", Collections.singletonList(event("gw-1", 100, EventMessage.MessageStatus.HAVE_SEE)));

        assertEquals(1, manager.countMessages("gw-1"));
        // Counts are per gateway: nothing was saved for gw-2.
        assertEquals(0, manager.countMessages("gw-2"));
    }

    @Test
    public void observedEventsFollowTheTable() throws Exception {
        AssociationManager manager = AssociationManager.initialize(context);
        // Both range arguments are 0, yet the event saved at time 300 is still expected in the
        // result.
        LiveData<List<EventMessage>> live = manager.observeMessages("gw-1", 0, 0);
        final List<List<EventMessage>> seen = new ArrayList<>();
        // observeForever needs no lifecycle owner, so the LiveData is active without an activity
        // and every emission is recorded.
        live.observeForever(new Observer<List<EventMessage>>() {
            @Override
            public void onChanged(List<EventMessage> messages) {
                seen.add(messages);
            }
        });
        manager.saveMessage(event("gw-1", 300, EventMessage.MessageStatus.NOT_READ));

        // The condition needs the latest emission to be non-empty, so an empty emission does not
        // end the wait.
        TestSupport.awaitIdle("the saved message", 10_000, () -> !seen.isEmpty() && !seen.get(seen.size() - 1).isEmpty());
        List<EventMessage> last = seen.get(seen.size() - 1);
        assertEquals(1, last.size());
        assertEquals(300, last.get(0).createdAt);
    }

    /**
     * cubeId is the key the tests count, save and look events up by. messageId "11" and readFlag 1
     * are the same for every event unless a test overrides them.
     */
    private static EventMessage event(String cubeId, long time, EventMessage.MessageStatus status) {
        EventMessage message = new EventMessage();
        message.cubeId = cubeId;
        message.messageId = "11";
        message.createdAt = time;
        message.status = status;
        message.readFlag = 1;
        return message;
    }

    /** An empty version 8 database, as an app of that version left it. */
    private SQLiteDatabase version8Database() {
        File file = context.getDatabasePath("associate.db");
        // Creates the databases directory first, because openOrCreateDatabase will not create
        // missing parent directories.
        file.getParentFile().mkdirs();
        // Opened with no version set, so it stays 0 until the caller sets 8.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE `cube` (`user_id` TEXT NOT NULL, `uuid` TEXT NOT NULL, `name` TEXT, `type` INTEGER NOT NULL, `capability` INTEGER NOT NULL, `role` TEXT, `auth` TEXT, `fw_version` TEXT, `service_area_id` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `uuid`))");
        old.execSQL("CREATE TABLE `accessory_new` (`accessory_uuid` TEXT NOT NULL, `host_uuid` TEXT, `identify` INTEGER NOT NULL, `accessory_name` TEXT, `manufacturer` TEXT, `serial_num` TEXT, `model` TEXT, `fw_version` TEXT, `hw_version` TEXT, `sw_version` TEXT, `state` INTEGER, `mute` INTEGER NOT NULL, PRIMARY KEY(`accessory_uuid`))");
        old.execSQL("CREATE TABLE `characteristics` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT, `service_type` TEXT, `type` TEXT, `iid` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `value` TEXT)");
        old.execSQL("CREATE TABLE `invitation` (`user_id` TEXT NOT NULL, `invitation_id` INTEGER NOT NULL, `service_area_id` INTEGER NOT NULL, `user_role_id` INTEGER NOT NULL, `invitation_owner_name` TEXT NOT NULL, `device_name` TEXT, `state` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `invitation_id`))");
        old.execSQL("CREATE TABLE `service_area_new` (`user_id` TEXT NOT NULL, `service_area_id` INTEGER NOT NULL, `area_name` TEXT, `owner_name` TEXT, `member_cunt` INTEGER NOT NULL, `access_role` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `service_area_id`))");
        old.execSQL("CREATE TABLE `cube_event` (`acc_id` TEXT NOT NULL, `char_type` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `gateway_id` TEXT, `msg` TEXT, `thumbnail` TEXT, `status` INTEGER NOT NULL, `msg_id` INTEGER NOT NULL, PRIMARY KEY(`acc_id`, `char_type`, `timestamp`))");
        old.execSQL("CREATE TABLE `video_record` (`gateway_id` TEXT NOT NULL, `thumbnail` TEXT NOT NULL, `url` TEXT, `id` INTEGER NOT NULL, `size` INTEGER NOT NULL, `length` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `state` INTEGER, PRIMARY KEY(`gateway_id`, `thumbnail`))");
        old.execSQL("CREATE TABLE electricity_plan( device_uuid NVARCHAR PRIMARY KEY NOT NULL, electricity_plan_id INTEGER, power_company INTEGER, project INTEGER, usage_plan INTEGER, plan_detail NVARCHAR, billing_date INTEGER, usage_limit INTEGER, expend_limit INTEGER, time_zone NVARCHAR )");
        // Returned open, so the caller can insert rows before it sets the version and closes the
        // file.
        return old;
    }
}
