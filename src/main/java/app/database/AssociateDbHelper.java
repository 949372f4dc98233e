/*
 * Manages the local SQLite file associate.db at schema version 9 through one shared
 * SQLiteOpenHelper. onCreate builds the device, local_associated, user and electricity_plan
 * tables, and onUpgrade applies a schema change only at step 3. The user methods open the database
 * through the overridden getWritableDatabase, which on its first success in the process points
 * SQLite's temp storage at a directory under the app's files dir. User rows are written by
 * saveUser, an update-or-insert on user_id, and read back by email or as a filtered list.
 */
package app.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.log.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SdCardPath")
public class AssociateDbHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "associate.db";
    public static final int DB_VERSION = 9;
    private static AssociateDbHelper sInstance;
    private static boolean bDirtyPath = true;

    /**
     * Static, and set from the context on every getInstance call, so getInstance must run before
     * getWritableDatabase.
     */
    private static String DB_PATH;

    protected AssociateDbHelper(Context applicationContext) {
        super(applicationContext, DB_NAME, null, DB_VERSION);
    }

    public static AssociateDbHelper getInstance(Context applicationContext) {
        // Assigned before the null check, so every call refreshes the path even when the existing
        // instance is returned.
        DB_PATH = applicationContext.getFilesDir().getPath()
                + "/database/main";
        if (sInstance == null) {
            // Only the application context is passed on, so an activity given here is not kept by
            // the shared helper.
            sInstance = new AssociateDbHelper(applicationContext.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        if (bDirtyPath) {
            if (new File(DB_PATH).exists() || new File(DB_PATH).mkdirs()) {
                SQLiteDatabase db = super.getReadableDatabase();
                db.execSQL("PRAGMA temp_store_directory = '" + DB_PATH + "'");
                bDirtyPath = false;
                AppLog.silent("AssociateDBHelper", "getWritableDatabase():PRAGMA temp_store_directory = '"
                        + DB_PATH
                        + "'");
            }
        }
        return super.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Column defaults: auto_pbu_last_id starts at -1, auto_pbu_wifi_only and
        // auto_pbu_charging_only at 1, and the other auto flags at 0.
        String DATABASE_DEVICE_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS device("
                + " _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + " storage_type INTEGER NOT NULL,"
                + " user_id NVARCHAR,"
                + " uuid NVARCHAR,"
                + " name NVARCHAR,"
                + " device_type INTEGER,"
                + " capability_flag INTEGER,"
                + " role NVARCHAR,"
                + " auth_token NVARCHAR,"
                + " timestamp INTEGER,"
                + " cbu_partition NVARCHAR,"
                + " cbu_dir NVARCHAR,"
                + " auto_cbu INTEGER DEFAULT 0,"
                + " auto_cbu_time INTEGER DEFAULT 0,"
                + " pbu_partition NVARCHAR,"
                + " pbu_dir NVARCHAR,"
                + " auto_pbu INTEGER DEFAULT 0,"
                + " auto_pbu_wifi_only INTEGER DEFAULT 1,"
                + " auto_pbu_charging_only INTEGER DEFAULT 1,"
                + " auto_pbu_last_id INTEGER DEFAULT -1"
                + ");";

        db.execSQL(DATABASE_DEVICE_CREATE_TABLE);

        String DATABASE_LOCAL_ASSOCIATED_CREATE_TABLE = createLocalAssociatedTable();
        db.execSQL(DATABASE_LOCAL_ASSOCIATED_CREATE_TABLE);

        String CREATE_USER_TABLE = createUserTable();
        db.execSQL(CREATE_USER_TABLE);

        // This table already includes plan_detail, so a fresh install never needs upgrade step 3.
        createElectricityPlanTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps run in order for each version after oldVersion up to newVersion. For example,
        // going from 2 to 9 runs steps 3 through 9 and adds the column once, while an upgrade from
        // 3 or later skips it.
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            switch (version) {
                case 3:
                    // add plan_detail column in electricity_plan table
                    String ADD_NEW_COLUMN_PLAN_DETAIL = "ALTER TABLE electricity_plan ADD COLUMN plan_detail NVARCHAR";
                    db.execSQL(ADD_NEW_COLUMN_PLAN_DETAIL);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void setWriteAheadLoggingEnabled(boolean enabled) {
        super.setWriteAheadLoggingEnabled(enabled);
    }

    /**
     * Plain row holder. As a non-static inner class, each instance keeps a reference to the
     * helper. appUuid is not a constructor argument and is only filled by findUserByEmail.
     */
    public class AssociatedUser {
        public String userId;
        public String appUuid;
        public String email;
        public String username;
        public String picture;
        public String mode;
        public long modifiedTime;

        public AssociatedUser(String userId, String email, String username, String picture, String mode,
                              long modifiedTime) {
            this.userId = userId;
            this.email = email;
            this.username = username;
            this.picture = picture;
            this.mode = mode;
            this.modifiedTime = modifiedTime;
        }
    }

    /**
     * Looks up rows by cvs's user_id: if any exist they are updated with cvs, otherwise cvs is
     * inserted. cvs must carry user_id, because a null selection argument is rejected by Android's
     * query binding and the column is NOT NULL.
     */
    public void saveUser(ContentValues cvs) {
        SQLiteDatabase database = getWritableDatabase();
        String[] projection = new String[]{"_id"};
        Cursor cursor = null;
        try {
            cursor = database.query("user", projection, "user_id=? ", new String[]{cvs.getAsString("user_id")},
                    null, null, null);
            // Update if have data.
            if (null != cursor && cursor.getCount() > 0) {
                // Updates every row with that user_id, not only the first one found.
                database.update("user", cvs, "user_id=? ", new String[]{cvs.getAsString("user_id")});
            } else {
                database.insert("user", null, cvs);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * If several rows share the email, each pass overwrites user, so the last row returned wins.
     * With no match the result is null.
     */
    public AssociatedUser findUserByEmail(String email) {
        SQLiteDatabase database = getWritableDatabase();
        String[] projection = new String[]{"user_id", "email", "username", "picture", "mode", "modified_time",
                "app_uuid"};
        Cursor cursor = null;
        AssociatedUser user = null;
        try {
            cursor = database.query("user", projection, "email" + "=?", new String[]{email}, null, null, null);
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    user = new AssociatedUser(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4), cursor.getLong(5));
                    // appUuid is copied only when the column is not NULL, so otherwise it stays
                    // null.
                    if (!cursor.isNull(6)) {
                        user.appUuid = cursor.getString(6);
                    }
                }
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return user;
    }

    /**
     * Returns an empty list, never null, when no rows qualify. appUuid is not selected, so it is
     * null in every returned user.
     */
    public List<AssociatedUser> getAllUsers() {
        List<AssociatedUser> users = new ArrayList<>();
        SQLiteDatabase database = getWritableDatabase();
        String[] projection = new String[]{"user_id", "email", "username", "picture", "mode", "modified_time",};
        Cursor cursor = null;
        try {
            // Ignore Users with app_uuid.
            cursor = database.query("user", projection, "app_uuid is NULL", null, null, null, null);
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    AssociatedUser user = new AssociatedUser(cursor.getString(0), cursor.getString(1),
                            cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getLong(5));
                    users.add(user);
                }
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return users;
    }

    /**
     * Create table of electricity plan associated with a device.
     */
    private void createElectricityPlanTable(SQLiteDatabase db) {
        // device_uuid is the primary key, so each device has at most one plan row, and a second
        // insert for the same uuid violates the constraint.
        String DATABASE_ELECTRICITY_PLAN_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS electricity_plan("
                + " device_uuid NVARCHAR "
                + "PRIMARY KEY"
                + " NOT NULL,"
                + " electricity_plan_id INTEGER,"
                + " power_company INTEGER,"
                + " project INTEGER,"
                + " usage_plan INTEGER,"
                + " plan_detail NVARCHAR,"
                + " billing_date INTEGER,"
                + " usage_limit INTEGER,"
                + " expend_limit INTEGER,"
                + " time_zone NVARCHAR"
                + " );";

        db.execSQL(DATABASE_ELECTRICITY_PLAN_CREATE_TABLE);
    }

    private String createLocalAssociatedTable() {
        // The only unique column is _id, so the schema allows duplicate user_id and uuid pairs.
        return "CREATE TABLE IF NOT EXISTS local_associated( "
                + "_id INTEGER"
                + " PRIMARY KEY"
                + " AUTOINCREMENT"
                + " NOT NULL,"
                + " service_area_id INTEGER"
                + " NOT NULL,"
                + " user_id NVARCHAR"
                + " NOT NULL,"
                + " uuid NVARCHAR"
                + " NOT NULL,"
                + " allow INTEGER,"
                + " user_role_id INTEGER,"
                + " updateAt INTEGER"
                + " );";
    }

    private String createUserTable() {
        // user_id is NOT NULL but not unique; saveUser's update-or-insert is what keeps one row
        // per user_id.
        return "CREATE TABLE IF NOT EXISTS user( "
                + "_id INTEGER"
                + " PRIMARY KEY"
                + " AUTOINCREMENT"
                + " NOT NULL,"
                + " user_id NVARCHAR"
                + " NOT NULL,"
                + " app_uuid NVARCHAR,"
                + " email NVARCHAR,"
                + " username NVARCHAR,"
                + " picture NVARCHAR,"
                + " mode NVARCHAR,"
                + " modified_time INTEGER"
                + " );";
    }
}
