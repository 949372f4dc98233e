/*
 * Defines the app's Room database for cubes, accessories, characteristics, service areas,
 * invitations, events, video records and electricity plans, and hands out one shared instance
 * through getAssociateDatabase. The first call builds the database with every registered upgrade
 * and downgrade migration, then runs the statements from DatabaseSchema on the writable
 * connection. Opening that connection is what makes Room run the migration chain for whatever
 * version is stored on disk. Each migration rebuilds or adds tables with hand-written SQL, copying
 * rows from older tables and sometimes rewriting them row by row. The abstract DAO getters at the
 * end are implemented by Room's generated subclass.
 */
package com.quavofen.ecogenie.associate.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import app.log.AppLog;
import app.electricity.plan.MeterPlan;
import app.model.RatePlan;
import com.quavofen.ecogenie.associate.db.schema.DatabaseSchema;

public abstract class AssociateDatabase extends RoomDatabase {
    /**
     * Process-wide singleton, filled on the first call to getAssociateDatabase and then returned
     * as is; nothing here ever resets it.
     */
    private static AssociateDatabase instance;

    public static AssociateDatabase getAssociateDatabase(Context context) {

        if (instance == null) {
            // Uses the application context so the singleton does not keep a reference to the
            // caller's activity or service context, and opens the file named associate.db.
            Builder<AssociateDatabase> builder = Room.databaseBuilder(context.getApplicationContext(), AssociateDatabase.class, "associate.db");
            // Lets DAO calls run on the UI thread; without this Room throws when a query is made
            // on the main thread.
            builder.allowMainThreadQueries();
            // Upgrade steps. From version 5 the only registered step is the direct 5→7 migration,
            // while a database at 6 takes 6→7, so both reach the same version 7 layout.
            builder.addMigrations(MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_7, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9);
            // Downgrade steps; each one drops the tables that its matching upgrade added, so data
            // held only in those tables is lost on a downgrade.
            builder.addMigrations(MIGRATION_6_5, MIGRATION_8_7, MIGRATION_9_8);
            instance = builder.build();

            // Run the schema statements on the opened database
            String[] sql = DatabaseSchema.getCreateStatements();
            // getWritableDatabase opens the file on the first pass, which runs any pending
            // migrations before the first schema statement; the statements then run every time a
            // new instance is built in this process.
            for (String s : sql) {
                instance.getOpenHelper().getWritableDatabase().execSQL(s);
            }
        }
        return instance;
    }

    /**
     * Converts the version 3 tables into a cube table, an accessory_new table and a
     * characteristics_new table, copying data with renamed columns; the source tables device,
     * accessory and characteristics are left in place.
     */
    private static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            Log.i("associateDB", "create table cube");
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS cube (" +
                            "user_id TEXT NOT NULL, " +
                            "uuid TEXT NOT NULL, " +
                            "name TEXT, " +
                            "type INTEGER NOT NULL, " +
                            "capability INTEGER NOT NULL, " +
                            "role TEXT, " +
                            "auth TEXT, " +
                            "fw_version TEXT, " +
                            "PRIMARY KEY(user_id, uuid))");

            Log.i("associateDB", "move cube data");
            // Maps device_type to type, capability_flag to capability and auth_token to auth;
            // fw_version stays null. INSERT OR REPLACE keeps only the last device row for a
            // repeated (user_id, uuid) pair instead of failing on the primary key.
            database.execSQL("INSERT OR REPLACE INTO cube (user_id, uuid, name, type, capability, role, auth)" +
                    " SELECT user_id, uuid, name, device_type, capability_flag, role, auth_token" +
                    " FROM device");

            Log.i("associateDB", "create accessory table");
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS accessory_new (" +
                            "accessory_uuid TEXT NOT NULL, " +
                            "host_uuid TEXT, " +
                            "identify INTEGER NOT NULL, " +
                            "accessory_name TEXT, " +
                            "manufacturer TEXT, " +
                            "serial_num TEXT, " +
                            "model TEXT, " +
                            "visible INTEGER NOT NULL, " +
                            "fw_version TEXT, " +
                            "hw_version TEXT, " +
                            "sw_version TEXT, " +
                            "PRIMARY KEY(accessory_uuid))");

            Log.i("associateDB", "move accessory data");
            // opt_in is copied into visible and the *_revision columns into *_version; accessory
            // uuid becomes the single primary key, so duplicate uuids collapse to one row.
            database.execSQL("INSERT OR REPLACE INTO accessory_new (accessory_uuid, host_uuid, identify, accessory_name, manufacturer, serial_num, model, visible, fw_version, hw_version, sw_version)" +
                    " SELECT uuid, host_uuid, identify, name, manufacturer, serial_num, model, opt_in, fw_revision, hw_revision, sw_revision " +
                    "FROM accessory");
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS characteristics_new (" +
                            "uuid TEXT NOT NULL, " +
                            "service_type TEXT, " +
                            "char_type TEXT, " +
                            "iid INTEGER NOT NULL, " +
                            "muted INTEGER NOT NULL, " +
                            "able_to_mute INTEGER, " +
                            "value TEXT, " +
                            "last_update INTEGER, " +
                            "PRIMARY KEY(uuid, iid))");

            // enabled is copied into muted unchanged. The WHERE clause skips rows whose enabled or
            // iid is null, since both target columns are NOT NULL and such rows would abort the
            // insert; able_to_mute and last_update stay null.
            database.execSQL("INSERT OR REPLACE INTO characteristics_new (uuid, service_type, char_type, iid, muted, value)" +
                    " SELECT uuid, service_type, type, iid, enabled, value " +
                    "FROM characteristics WHERE enabled IS NOT NULL AND iid IS NOT NULL");
        }
    };

    /**
     * Discards the tables built by 3→4, rebuilds characteristics with an autoincrement _id,
     * rebuilds accessory_new with state and mute columns, and then derives mute from the rebuilt
     * characteristics rows.
     */
    private static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            // Plain DROP TABLE needs characteristics_new to exist, which holds when the database
            // came through the 3→4 step.
            database.execSQL("DROP TABLE characteristics_new");
            // Renaming first keeps the old rows readable while the new characteristics table is
            // created under the original name.
            database.execSQL("ALTER TABLE characteristics RENAME TO characteristics_tmp");
            database.execSQL("CREATE TABLE IF NOT EXISTS characteristics (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "uuid TEXT, " +
                    "service_type TEXT, " +
                    "type TEXT, " +
                    "iid INTEGER NOT NULL, " +
                    "enabled INTEGER NOT NULL, " +
                    "value TEXT)");

            // Keeps each row's _id so existing ids survive the rebuild; rows with null enabled or
            // iid are dropped for the same NOT NULL reason as in 3→4.
            database.execSQL("INSERT OR REPLACE INTO characteristics (_id, uuid, service_type, type, iid, enabled, value)" +
                    " SELECT _id, uuid, service_type, type, iid, enabled, value " +
                    "FROM characteristics_tmp WHERE enabled IS NOT NULL AND iid IS NOT NULL");
            database.execSQL("DROP TABLE characteristics_tmp");

            database.execSQL("DROP TABLE accessory_new");
            Log.i("associateDB", "re-create accessory table");
            // Recreated with state in place of visible and with mute defaulting to 0, so every
            // copied accessory starts unmuted until the loop below changes it.
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS accessory_new (" +
                            "accessory_uuid TEXT NOT NULL, " +
                            "host_uuid TEXT, " +
                            "identify INTEGER NOT NULL, " +
                            "accessory_name TEXT, " +
                            "manufacturer TEXT, " +
                            "serial_num TEXT, " +
                            "model TEXT, " +
                            "fw_version TEXT, " +
                            "hw_version TEXT, " +
                            "sw_version TEXT, " +
                            "state INTEGER, " +
                            "mute INTEGER NOT NULL DEFAULT 0, " +
                            "PRIMARY KEY(accessory_uuid))");

            Log.i("associateDB", "move accessory data");
            // opt_in now feeds state instead of visible; mute is not listed and so takes its
            // default of 0.
            database.execSQL("INSERT OR REPLACE INTO accessory_new (accessory_uuid, host_uuid, identify, accessory_name, manufacturer, serial_num, model, fw_version, hw_version, sw_version, state)" +
                    " SELECT uuid, host_uuid, identify, name, manufacturer, serial_num, model, fw_revision, hw_revision, sw_revision, opt_in " +
                    "FROM accessory");

            // SELECT * depends on the column order of the characteristics table created just
            // above: 0 _id, 1 uuid, 2 service_type, 3 type, 4 iid, 5 enabled, 6 value.
            Cursor cursor = database.query("SELECT * FROM characteristics", null);
            if (cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    // The characteristic's uuid column holds the accessory it belongs to and is
                    // matched against accessory_new.accessory_uuid below.
                    String accessoryUUID = cursor.getString(1);
                    String serviceType = cursor.getString(2);
                    String characteristicType = cursor.getString(3);
                    int enable = cursor.getInt(5);
                    boolean isState = enable > 0;

                    // Only the four listed service type and characteristic type pairs drive the
                    // mute flag, compared case-insensitively; rows of any other pair leave their
                    // accessory untouched.
                    if ((serviceType.equalsIgnoreCase("ff01") && characteristicType.equalsIgnoreCase("22"))
                            || (serviceType.equalsIgnoreCase("ff01") && characteristicType.equalsIgnoreCase("11"))
                            || (serviceType.equalsIgnoreCase("288") && characteristicType.equalsIgnoreCase("88e7"))
                            || (serviceType.equalsIgnoreCase("7501") && characteristicType.equalsIgnoreCase("11"))) {
                        // Inverts the stored flag: enabled 1 gives mute 0 and enabled 0 gives mute
                        // 1. When an accessory has several matching rows, the last one read
                        // decides.
                        if (isState) {
                            database.execSQL("UPDATE accessory_new SET mute = 0 WHERE accessory_uuid = ?", new Object[]{accessoryUUID});
                        }
                        else {
                            database.execSQL("UPDATE accessory_new SET mute = 1 WHERE accessory_uuid = ?", new Object[]{accessoryUUID});
                        }
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    };

    /**
     * Adds the invitation table, rebuilds cube with a service_area_id column, creates
     * service_area_new from local_associated, and links each cube row to its service area.
     */
    private static final Migration MIGRATION_5_7 = new Migration(5, 7) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            final String TAG = "associateDB";

            database.execSQL("CREATE TABLE IF NOT EXISTS `invitation` " +
                    "(`user_id` TEXT NOT NULL, " +
                    "`invitation_id` INTEGER NOT NULL, " +
                    "`service_area_id` INTEGER NOT NULL, " +
                    "`user_role_id` INTEGER NOT NULL, " +
                    "`invitation_owner_name` TEXT NOT NULL, " +
                    "`device_name` TEXT, " +
                    "`state` INTEGER NOT NULL, " +
                    "PRIMARY KEY(`user_id`, `invitation_id`))");
            AppLog.debugTagged(TAG, "add invitation table complete");

            AppLog.debugTagged(TAG, "start upgrade cube table");
            // Upgrade cube table
            database.execSQL("DROP TABLE IF EXISTS cube_temp");

            // Dropping any leftover cube_temp first lets the plain CREATE TABLE succeed even if an
            // earlier run stopped after creating it.
            database.execSQL("CREATE TABLE `cube_temp` " +
                    "(`user_id` TEXT NOT NULL, " +
                    "`uuid` TEXT NOT NULL, " +
                    "`name` TEXT, " +
                    "`type` INTEGER NOT NULL, " +
                    "`capability` INTEGER NOT NULL, " +
                    "`role` TEXT, " +
                    "`auth` TEXT, " +
                    "`fw_version` TEXT, " +
                    "`service_area_id` INTEGER NOT NULL DEFAULT 0, " +
                    "PRIMARY KEY(`user_id`, `uuid`))");
            AppLog.debugTagged(TAG, "create temp cube table complete");

            // service_area_id is not copied, so every cube row starts with the column default 0
            // until the update loop below sets it.
            database.execSQL("INSERT OR REPLACE INTO cube_temp " +
                    "(user_id, uuid, name, type, capability, role, auth, fw_version) " +
                    "SELECT user_id, uuid, name, type, capability, role, auth, fw_version " +
                    "FROM cube ");
            AppLog.debugTagged(TAG, "move old cube table data to temp cube table complete");

            // SQLite cannot add a primary-key-aware NOT NULL column in place here, so the table is
            // swapped: old cube dropped, cube_temp renamed to cube.
            database.execSQL("DROP TABLE cube");
            database.execSQL("ALTER TABLE cube_temp RENAME TO cube");
            AppLog.debugTagged(TAG, "Rename temp cube table to \"cube\" complete.");


            // Removes a leftover service_area_new so the next step creates it with this exact
            // column set.
            database.execSQL("DROP TABLE IF EXISTS service_area_new");

            // Create service_area_new table
            database.execSQL("CREATE TABLE IF NOT EXISTS `service_area_new` (" +
                    "`user_id` TEXT NOT NULL, " +
                    "`service_area_id` INTEGER NOT NULL, " +
                    "`area_name` TEXT, " +
                    "`owner_name` TEXT, " +
                    "`member_cunt` INTEGER NOT NULL DEFAULT 1, " +
                    "`access_role` INTEGER NOT NULL DEFAULT 2, " +
                    "PRIMARY KEY(`user_id`, `service_area_id`))");
            AppLog.debugTagged(TAG, "create service_area_new table complete");

            // Copies user_role_id into access_role; area_name and owner_name stay null and
            // member_cunt takes its default 1. Repeated (user_id, service_area_id) pairs in
            // local_associated collapse to one row.
            database.execSQL("INSERT OR REPLACE INTO service_area_new (user_id, service_area_id, access_role) " +
                    "SELECT user_id, service_area_id, user_role_id FROM local_associated ");
            AppLog.debugTagged(TAG, "move service area data to \"service_area_new\" table complete.");

            // Example: a local_associated row (u1, abc, 3) sets service_area_id to 3 on cube row
            // (user_id u1, uuid abc); cube rows with no matching local_associated row keep 0.
            Cursor cursor = database.query("SELECT user_id, uuid, service_area_id FROM local_associated", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String userId = cursor.getString(0);
                    String uuid = cursor.getString(1);
                    int servAreaId = cursor.getInt(2);
                    ContentValues values = new ContentValues();
                    values.put("service_area_id", servAreaId);
                    // The where arguments are passed in uuid then user_id order to match the
                    // placeholders; a uuid appearing in several rows for the same user ends with
                    // the last service area read.
                    database.update("cube", SQLiteDatabase.CONFLICT_REPLACE, values, "uuid=? AND user_id=?", new String[]{uuid, userId});
                    cursor.moveToNext();
                }
            }
            cursor.close();

            AppLog.debugTagged(TAG, "Make cube and ServArea relationship complete.");
        }
    };

    /**
     * Runs the same statements as the 5→7 step, so a database coming from version 6 ends with the
     * same invitation, cube and service_area_new layout.
     */
    private static final Migration MIGRATION_6_7 = new Migration(6, 7) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            final String TAG = "associateDB";

            // Add invitation table
            database.execSQL("CREATE TABLE IF NOT EXISTS `invitation` " +
                    "(`user_id` TEXT NOT NULL, " +
                    "`invitation_id` INTEGER NOT NULL, " +
                    "`service_area_id` INTEGER NOT NULL, " +
                    "`user_role_id` INTEGER NOT NULL, " +
                    "`invitation_owner_name` TEXT NOT NULL, " +
                    "`device_name` TEXT, " +
                    "`state` INTEGER NOT NULL, " +
                    "PRIMARY KEY(`user_id`, `invitation_id`))");
            AppLog.debugTagged(TAG, "add invitation table complete");

            AppLog.debugTagged(TAG, "start upgrade cube table");
            // Upgrade cube table
            database.execSQL("DROP TABLE IF EXISTS cube_temp");

            database.execSQL("CREATE TABLE `cube_temp` " +
                    "(`user_id` TEXT NOT NULL, " +
                    "`uuid` TEXT NOT NULL, " +
                    "`name` TEXT, " +
                    "`type` INTEGER NOT NULL, " +
                    "`capability` INTEGER NOT NULL, " +
                    "`role` TEXT, " +
                    "`auth` TEXT, " +
                    "`fw_version` TEXT, " +
                    "`service_area_id` INTEGER NOT NULL DEFAULT 0, " +
                    "PRIMARY KEY(`user_id`, `uuid`))");
            AppLog.debugTagged(TAG, "create temp cube table complete");

            database.execSQL("INSERT OR REPLACE INTO cube_temp " +
                    "(user_id, uuid, name, type, capability, role, auth, fw_version) " +
                    "SELECT user_id, uuid, name, type, capability, role, auth, fw_version " +
                    "FROM cube ");
            AppLog.debugTagged(TAG, "move old cube table data to temp cube table complete");

            database.execSQL("DROP TABLE cube");
            database.execSQL("ALTER TABLE cube_temp RENAME TO cube");
            AppLog.debugTagged(TAG, "Rename temp cube table to \"cube\" complete.");


            database.execSQL("DROP TABLE IF EXISTS service_area_new");

            // Create service_area_new table
            database.execSQL("CREATE TABLE IF NOT EXISTS `service_area_new` (" +
                    "`user_id` TEXT NOT NULL, " +
                    "`service_area_id` INTEGER NOT NULL, " +
                    "`area_name` TEXT, " +
                    "`owner_name` TEXT, " +
                    "`member_cunt` INTEGER NOT NULL DEFAULT 1, " +
                    "`access_role` INTEGER NOT NULL DEFAULT 2, " +
                    "PRIMARY KEY(`user_id`, `service_area_id`))");
            AppLog.debugTagged(TAG, "create service_area_new table complete");

            database.execSQL("INSERT OR REPLACE INTO service_area_new (user_id, service_area_id, access_role) " +
                    "SELECT user_id, service_area_id, user_role_id FROM local_associated ");
            AppLog.debugTagged(TAG, "move service area data to \"service_area_new\" table complete.");

            Cursor cursor = database.query("SELECT user_id, uuid, service_area_id FROM local_associated", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String userId = cursor.getString(0);
                    String uuid = cursor.getString(1);
                    int servAreaId = cursor.getInt(2);
                    ContentValues values = new ContentValues();
                    values.put("service_area_id", servAreaId);
                    database.update("cube", SQLiteDatabase.CONFLICT_REPLACE, values, "uuid=? AND user_id=?", new String[]{uuid, userId});
                    cursor.moveToNext();
                }
            }
            cursor.close();

            AppLog.debugTagged(TAG, "Make cube and ServArea relationship complete.");
        }
    };

    /**
     * Downgrade that drops the invitation and service_area_new tables and rebuilds cube without
     * service_area_id; the cube-to-service-area links are lost, while local_associated is not
     * touched.
     */
    private static final Migration MIGRATION_6_5 = new Migration(6, 5) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            final String TAG = "associateDB";
            database.execSQL("DROP TABLE IF EXISTS invitation");
            AppLog.debugTagged(TAG, "downgrade migrate drop table invitation");
            database.execSQL("DROP TABLE IF EXISTS service_area_new");
            AppLog.debugTagged(TAG, "downgrade migrate drop table service_area_new");

            AppLog.debugTagged(TAG, "start downgrade cube table");
            database.execSQL("DROP TABLE IF EXISTS cube_temp");

            // Same column set as the cube table built in 3→4, without service_area_id.
            database.execSQL("CREATE TABLE `cube_temp` " +
                    "(`user_id` TEXT NOT NULL, " +
                    "`uuid` TEXT NOT NULL, " +
                    "`name` TEXT, " +
                    "`type` INTEGER NOT NULL, " +
                    "`capability` INTEGER NOT NULL, " +
                    "`role` TEXT, " +
                    "`auth` TEXT, " +
                    "`fw_version` TEXT, " +
                    "PRIMARY KEY(`user_id`, `uuid`))");
            AppLog.debugTagged(TAG, "create temp cube table complete");

            database.execSQL("INSERT OR REPLACE INTO cube_temp " +
                    "(user_id, uuid, name, type, capability, role, auth, fw_version) " +
                    "SELECT user_id, uuid, name, type, capability, role, auth, fw_version " +
                    "FROM cube ");
            AppLog.debugTagged(TAG, "move old cube table data to temp cube table complete");

            // Swaps the rebuilt table in under the original name after the copy, so cube never
            // exists twice when the rename runs.
            database.execSQL("DROP TABLE cube");
            database.execSQL("ALTER TABLE cube_temp RENAME TO cube");
            AppLog.debugTagged(TAG, "Rename temp cube table to \"cube\" complete");
        }
    };

    /**
     * Adds two empty tables and changes no existing data; cube_event rows are keyed by accessory,
     * characteristic type and timestamp.
     */
    private static final Migration MIGRATION_7_8 = new Migration(7, 8) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `cube_event` " +
                    "(`acc_id` TEXT NOT NULL, " +
                    "`char_type` TEXT NOT NULL, " +
                    "`timestamp` INTEGER NOT NULL, " +
                    "`gateway_id` TEXT, " +
                    "`msg` TEXT, " +
                    "`thumbnail` TEXT, " +
                    "`status` INTEGER NOT NULL, " +
                    "`msg_id` INTEGER NOT NULL, " +
                    "PRIMARY KEY(`acc_id`, `char_type`, `timestamp`))");
            // video_record rows are keyed by gateway and thumbnail, so only one record per
            // thumbnail per gateway can exist.
            database.execSQL("CREATE TABLE IF NOT EXISTS `video_record` " +
                    "(`gateway_id` TEXT NOT NULL, " +
                    "`thumbnail` TEXT NOT NULL, " +
                    "`url` TEXT, " +
                    "`id` INTEGER NOT NULL, " +
                    "`size` INTEGER NOT NULL, " +
                    "`length` INTEGER NOT NULL, " +
                    "`timestamp` INTEGER NOT NULL, " +
                    "`state` INTEGER, " +
                    "PRIMARY KEY(`gateway_id`, `thumbnail`))");
        }
    };

    /**
     * Downgrade that drops the two tables added by 7→8 together with all their rows.
     */
    private static final Migration MIGRATION_8_7 = new Migration(8, 7) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            database.execSQL("DROP TABLE cube_event");
            database.execSQL("DROP TABLE video_record");

        }
    };

    /**
     * Builds electricity_plan_new from the rows of electricity_plan, deriving a capacity unit and,
     * for the custom plan, a tariff parsed out of the plan_detail text; the old electricity_plan
     * table is kept.
     */
    private static final Migration MIGRATION_8_9 = new Migration(8, 9) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            // accessory_id is the only key, so an accessory ends with one plan row;
            // CONFLICT_REPLACE in the insert below keeps the last one read.
            database.execSQL("CREATE TABLE IF NOT EXISTS `electricity_plan_new` " +
                    "(`accessory_id` TEXT NOT NULL, " +
                    "`plan_id` INTEGER NOT NULL, " +
                    "`capacity` INTEGER NOT NULL, " +
                    "`capacity_unit` TEXT NOT NULL, " +
                    "`billing_day` INTEGER NOT NULL, " +
                    "`property` TEXT, " +
                    "PRIMARY KEY(`accessory_id`))");

            // Column positions used below: 0 device_uuid, 1 electricity_plan_id, 2 usage_plan as
            // capacity, 3 plan_detail as property text, 4 billing_date as billing day.
            Cursor cursor = database.query("SELECT device_uuid, electricity_plan_id, usage_plan, plan_detail, billing_date FROM electricity_plan", null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String uuid = cursor.getString(0);
                    int plan_id = cursor.getInt(1);
                    int capacity = cursor.getInt(2);
                    String property = cursor.getString(3);
                    int billing_day = cursor.getInt(4);

                    // Chosen by substring search, with amp_level checked first: text containing
                    // amp_level gives "A", otherwise amp_size gives "kVA", otherwise "NONE".
                    String unit = property.contains("amp_level") ? "A" : property.contains("amp_size") ? "kVA" : "NONE";
                    RatePlan.Tariff tariff = null;
                    // Only rows whose plan id equals MeterPlan.MiriLin_Custom's code get a tariff;
                    // every other plan is stored without a property value.
                    if (plan_id == MeterPlan.MiriLin_Custom.getCode()) {
                        double rate = 1;
                        double service_fee = 1;

                        if (property.contains("level_fee")) {
                            // The added 12 is the length of "level_fee" with its two quotes and
                            // the colon, so start points at the first character of the value.
                            int start = property.indexOf("\"level_fee\":") + 12;
                            // The value ends at the next comma, else at the closing brace, else at
                            // the end of the text. Example: {"level_fee":2.5,"basic_fee":100}
                            // gives "2.5" here and "100" for basic_fee, which runs to the brace.
                            int end = property.indexOf(",", start);
                            if (end < 0) {
                                end = property.indexOf("}", start);
                                if (end < 0) end = property.length();
                            }
                            try {
                                // A value that is not a plain number, such as a quoted string,
                                // throws NumberFormatException and leaves the rate at 1.
                                rate = Double.valueOf(property.substring(start, end));
                            } catch (NumberFormatException e) {
                                rate = 1;
                            }
                        }

                        if (property.contains("basic_fee")) {
                            // Same 12-character offset and end search as for level_fee; a value
                            // that fails to parse keeps service_fee at 1.
                            int start = property.indexOf("\"basic_fee\":") + 12;
                            int end = property.indexOf(",", start);
                            if (end < 0) {
                                end = property.indexOf("}", start);
                                if (end < 0) end = property.length();
                            }
                            try {
                                service_fee = Double.valueOf(property.substring(start, end));
                            } catch (NumberFormatException e) {
                                // keep the default fee
                            }
                        }

                        // The constructor takes the service fee first and the rate second, the
                        // reverse of the order in which they were parsed.
                        tariff =  new RatePlan.Tariff(service_fee,rate);
                    }

                    ContentValues values = new ContentValues();
                    values.put("accessory_id", uuid);
                    values.put("plan_id", plan_id);
                    values.put("capacity", capacity);
                    values.put("capacity_unit", unit);
                    values.put("billing_day", billing_day);
                    // Leaving property out of the values makes the column null for rows without a
                    // tariff.
                    if (tariff != null) {
                        values.put("property", RatePlan.RatePlanJson.serializeTariff(tariff));
                    }
                    // CONFLICT_REPLACE overwrites an earlier row for the same accessory_id instead
                    // of failing the migration.
                    database.insert("electricity_plan_new", SQLiteDatabase.CONFLICT_REPLACE, values);

                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    };

    /**
     * Downgrade that drops electricity_plan_new; the old electricity_plan table is still there
     * because 8→9 never removed it.
     */
    private static final Migration MIGRATION_9_8 = new Migration(9, 8) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            database.execSQL("DROP TABLE electricity_plan_new");

        }
    };

    /**
     * Each abstract getter is implemented by Room's generated subclass and returns the DAO for one
     * group of tables held by this database.
     */
    public abstract AccessoryDao getAccessoryDao();

    public abstract CharacteristicDao getCharacteristicDao();

    public abstract CubeDao getCubeDao();

    public abstract CubeEventDao getCubeEventDao();

    public abstract ElectricityPlanDao getElectricityPlanDao();

    public abstract InvitationDao getShareInvitationDao();

    public abstract ServiceAreaDao getServiceAreaDao();

    public abstract VideoRecordDao getVideoRecordDao();
}
