/*
 * Opens a SQLite database of eight tables at schema version 9 and hands out one data-access object
 * per table group. createOpenHelper wires a RoomOpenHelper delegate that creates or drops the
 * tables and forwards create and open events to registered callbacks. After a migration, the
 * delegate also checks every table's columns against the expected shape and throws on the first
 * mismatch. The invalidation tracker watches the same eight table names, and clearAllTables
 * empties them in one transaction before checkpointing and compacting the file. Each DAO getter
 * builds its instance on first call and returns that same instance afterwards, using a volatile
 * field and a lock on this database.
 */
package com.quavofen.ecogenie.associate.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Each DAO is built with this database as its argument, so all DAOs share one open helper and one
 * set of connections.
 */
public final class AssociateDatabase_Impl extends AssociateDatabase {
  /**
   * Every DAO field is volatile so that an instance assigned inside a getter's synchronized block
   * is fully visible to threads that read the field on the unlocked fast path.
   */
  private volatile CubeDao cubeDao;
  
  private volatile AccessoryDao accessoryDao;
  
  private volatile CharacteristicDao characteristicsDao;
  
  private volatile InvitationDao invitationDao;
  
  private volatile ServiceAreaDao serviceAreaDao;
  
  private volatile CubeEventDao cubeEventDao;
  
  private volatile VideoRecordDao videoRecordDao;
  
  private volatile ElectricityPlanDao electricityPlanDao;
  
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 9 is the schema version this delegate creates and validates. The first string after the
    // delegate must equal the identity hash that createAllTables writes into room_master_table.
    // The helper compares that hash with the stored one when the database opens.
    RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(9) {
          @Override
          public void createAllTables(SupportSQLiteDatabase _db) {
            // The composite key lets the same uuid appear once per user_id, and a second insert of
            // the same pair conflicts.
            _db.execSQL("CREATE TABLE IF NOT EXISTS `cube` (`user_id` TEXT NOT NULL, `uuid` TEXT NOT NULL, `name` TEXT, `type` INTEGER NOT NULL, `capability` INTEGER NOT NULL, `role` TEXT, `auth` TEXT, `fw_version` TEXT, `service_area_id` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `uuid`))");
            // Rows are keyed on accessory_uuid alone; state may be null while mute may not.
            _db.execSQL("CREATE TABLE IF NOT EXISTS `accessory_new` (`accessory_uuid` TEXT NOT NULL, `host_uuid` TEXT, `identify` INTEGER NOT NULL, `accessory_name` TEXT, `manufacturer` TEXT, `serial_num` TEXT, `model` TEXT, `fw_version` TEXT, `hw_version` TEXT, `sw_version` TEXT, `state` INTEGER, `mute` INTEGER NOT NULL, PRIMARY KEY(`accessory_uuid`))");
            // AUTOINCREMENT gives each row a fresh _id, so rows with the same uuid, service_type
            // and type do not conflict.
            _db.execSQL("CREATE TABLE IF NOT EXISTS `characteristics` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT, `service_type` TEXT, `type` TEXT, `iid` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `value` TEXT)");
            // One invitation row per (user_id, invitation_id) pair.
            _db.execSQL("CREATE TABLE IF NOT EXISTS `invitation` (`user_id` TEXT NOT NULL, `invitation_id` INTEGER NOT NULL, `service_area_id` INTEGER NOT NULL, `user_role_id` INTEGER NOT NULL, `invitation_owner_name` TEXT NOT NULL, `device_name` TEXT, `state` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `invitation_id`))");
            // One row per (user_id, service_area_id) pair.
            _db.execSQL("CREATE TABLE IF NOT EXISTS `service_area_new` (`user_id` TEXT NOT NULL, `service_area_id` INTEGER NOT NULL, `area_name` TEXT, `owner_name` TEXT, `member_cunt` INTEGER NOT NULL, `access_role` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `service_area_id`))");
            // Events are keyed on three columns, so two events with the same acc_id and char_type
            // collide only if their timestamps are also equal.
            _db.execSQL("CREATE TABLE IF NOT EXISTS `cube_event` (`acc_id` TEXT NOT NULL, `char_type` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `gateway_id` TEXT, `msg` TEXT, `thumbnail` TEXT, `status` INTEGER NOT NULL, `msg_id` INTEGER NOT NULL, PRIMARY KEY(`acc_id`, `char_type`, `timestamp`))");
            // thumbnail is part of the key and so is NOT NULL, while url may be null.
            _db.execSQL("CREATE TABLE IF NOT EXISTS `video_record` (`gateway_id` TEXT NOT NULL, `thumbnail` TEXT NOT NULL, `url` TEXT, `id` INTEGER NOT NULL, `size` INTEGER NOT NULL, `length` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `state` INTEGER, PRIMARY KEY(`gateway_id`, `thumbnail`))");
            // At most one plan row per accessory_id.
            _db.execSQL("CREATE TABLE IF NOT EXISTS `electricity_plan_new` (`accessory_id` TEXT NOT NULL, `plan_id` INTEGER NOT NULL, `capacity` INTEGER NOT NULL, `capacity_unit` TEXT NOT NULL, `billing_day` INTEGER NOT NULL, `property` TEXT, PRIMARY KEY(`accessory_id`))");
            // room_master_table holds a single bookkeeping row outside the entity tables.
            _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            // INSERT OR REPLACE with the fixed id 42 keeps exactly one hash row even if this runs
            // again.
            _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"7c0842b2fce5c3cba3290257b79e80d1\")");
          }
          
          @Override
          public void dropAllTables(SupportSQLiteDatabase _db) {
            // No foreign keys are declared, so drop order does not matter; room_master_table is
            // not dropped here.
            _db.execSQL("DROP TABLE IF EXISTS `cube`");
            _db.execSQL("DROP TABLE IF EXISTS `accessory_new`");
            _db.execSQL("DROP TABLE IF EXISTS `characteristics`");
            _db.execSQL("DROP TABLE IF EXISTS `invitation`");
            _db.execSQL("DROP TABLE IF EXISTS `service_area_new`");
            _db.execSQL("DROP TABLE IF EXISTS `cube_event`");
            _db.execSQL("DROP TABLE IF EXISTS `video_record`");
            _db.execSQL("DROP TABLE IF EXISTS `electricity_plan_new`");
          }
          
          @Override
          protected void onCreate(SupportSQLiteDatabase _db) {
            // mCallbacks is null when no callbacks were registered, so the loop is skipped in that
            // case.
            if(AssociateDatabase_Impl.this.mCallbacks != null) {
              for(int _i = 0, _size = AssociateDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                ((RoomDatabase.Callback)AssociateDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
              }
            }
          }
          
          @Override
          public void onOpen(SupportSQLiteDatabase _db) {
            // The database is stored and the invalidation tracker set up before the user callbacks
            // run, so those callbacks see a fully initialized database.
            AssociateDatabase_Impl.this.mDatabase = _db;
            AssociateDatabase_Impl.this.internalInitInvalidationTracker(_db);
            if(AssociateDatabase_Impl.this.mCallbacks != null) {
              for(int _i = 0, _size = AssociateDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                ((RoomDatabase.Callback)AssociateDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
              }
            }
          }
          
          @Override
          protected void validateMigration(SupportSQLiteDatabase _db) {
            // TableInfo.Column takes the name, SQL type, whether it is NOT NULL, and its 1-based
            // position in the primary key, with 0 meaning not in the key. For example, cube gets
            // user_id at 1 and uuid at 2, matching PRIMARY KEY(`user_id`, `uuid`) in that order.
            final HashMap<String, TableInfo.Column> _columnsCube = new HashMap<String, TableInfo.Column>(9);
            _columnsCube.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1));
            _columnsCube.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 2));
            _columnsCube.put("name", new TableInfo.Column("name", "TEXT", false, 0));
            _columnsCube.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
            _columnsCube.put("capability", new TableInfo.Column("capability", "INTEGER", true, 0));
            _columnsCube.put("role", new TableInfo.Column("role", "TEXT", false, 0));
            _columnsCube.put("auth", new TableInfo.Column("auth", "TEXT", false, 0));
            _columnsCube.put("fw_version", new TableInfo.Column("fw_version", "TEXT", false, 0));
            _columnsCube.put("service_area_id", new TableInfo.Column("service_area_id", "INTEGER", true, 0));
            // No foreign keys or indices are expected. If a table gains either, it must be listed
            // here too, or the comparison below fails.
            final HashSet<TableInfo.ForeignKey> _foreignKeysCube = new HashSet<TableInfo.ForeignKey>(0);
            final HashSet<TableInfo.Index> _indicesCube = new HashSet<TableInfo.Index>(0);
            final TableInfo _infoCube = new TableInfo("cube", _columnsCube, _foreignKeysCube, _indicesCube);
            // Reads the table's actual columns, keys and indices from the open database.
            final TableInfo _existingCube = TableInfo.read(_db, "cube");
            // Any difference in a column's name, type, nullability or key position makes these
            // unequal. The open then stops with both shapes in the message.
            if (! _infoCube.equals(_existingCube)) {
              throw new IllegalStateException("Migration didn't properly handle cube(com.quavofen.ecogenie.associate.CubeInfo).\n"
                      + " Expected:\n" + _infoCube + "\n"
                      + " Found:\n" + _existingCube);
            }
            final HashMap<String, TableInfo.Column> _columnsAccessoryNew = new HashMap<String, TableInfo.Column>(12);
            _columnsAccessoryNew.put("accessory_uuid", new TableInfo.Column("accessory_uuid", "TEXT", true, 1));
            _columnsAccessoryNew.put("host_uuid", new TableInfo.Column("host_uuid", "TEXT", false, 0));
            _columnsAccessoryNew.put("identify", new TableInfo.Column("identify", "INTEGER", true, 0));
            _columnsAccessoryNew.put("accessory_name", new TableInfo.Column("accessory_name", "TEXT", false, 0));
            _columnsAccessoryNew.put("manufacturer", new TableInfo.Column("manufacturer", "TEXT", false, 0));
            _columnsAccessoryNew.put("serial_num", new TableInfo.Column("serial_num", "TEXT", false, 0));
            _columnsAccessoryNew.put("model", new TableInfo.Column("model", "TEXT", false, 0));
            _columnsAccessoryNew.put("fw_version", new TableInfo.Column("fw_version", "TEXT", false, 0));
            _columnsAccessoryNew.put("hw_version", new TableInfo.Column("hw_version", "TEXT", false, 0));
            _columnsAccessoryNew.put("sw_version", new TableInfo.Column("sw_version", "TEXT", false, 0));
            // state is nullable here, matching the `state` INTEGER column without NOT NULL.
            _columnsAccessoryNew.put("state", new TableInfo.Column("state", "INTEGER", false, 0));
            _columnsAccessoryNew.put("mute", new TableInfo.Column("mute", "INTEGER", true, 0));
            final HashSet<TableInfo.ForeignKey> _foreignKeysAccessoryNew = new HashSet<TableInfo.ForeignKey>(0);
            final HashSet<TableInfo.Index> _indicesAccessoryNew = new HashSet<TableInfo.Index>(0);
            final TableInfo _infoAccessoryNew = new TableInfo("accessory_new", _columnsAccessoryNew, _foreignKeysAccessoryNew, _indicesAccessoryNew);
            final TableInfo _existingAccessoryNew = TableInfo.read(_db, "accessory_new");
            if (! _infoAccessoryNew.equals(_existingAccessoryNew)) {
              throw new IllegalStateException("Migration didn't properly handle accessory_new(com.quavofen.ecogenie.associate.AccessoryInfo).\n"
                      + " Expected:\n" + _infoAccessoryNew + "\n"
                      + " Found:\n" + _existingAccessoryNew);
            }
            final HashMap<String, TableInfo.Column> _columnsCharacteristics = new HashMap<String, TableInfo.Column>(7);
            // _id is NOT NULL and first in the key, matching its PRIMARY KEY AUTOINCREMENT
            // declaration.
            _columnsCharacteristics.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
            _columnsCharacteristics.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0));
            _columnsCharacteristics.put("service_type", new TableInfo.Column("service_type", "TEXT", false, 0));
            _columnsCharacteristics.put("type", new TableInfo.Column("type", "TEXT", false, 0));
            _columnsCharacteristics.put("iid", new TableInfo.Column("iid", "INTEGER", true, 0));
            _columnsCharacteristics.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0));
            _columnsCharacteristics.put("value", new TableInfo.Column("value", "TEXT", false, 0));
            final HashSet<TableInfo.ForeignKey> _foreignKeysCharacteristics = new HashSet<TableInfo.ForeignKey>(0);
            final HashSet<TableInfo.Index> _indicesCharacteristics = new HashSet<TableInfo.Index>(0);
            final TableInfo _infoCharacteristics = new TableInfo("characteristics", _columnsCharacteristics, _foreignKeysCharacteristics, _indicesCharacteristics);
            final TableInfo _existingCharacteristics = TableInfo.read(_db, "characteristics");
            if (! _infoCharacteristics.equals(_existingCharacteristics)) {
              throw new IllegalStateException("Migration didn't properly handle characteristics(com.quavofen.ecogenie.associate.CharacteristicsInfo).\n"
                      + " Expected:\n" + _infoCharacteristics + "\n"
                      + " Found:\n" + _existingCharacteristics);
            }
            final HashMap<String, TableInfo.Column> _columnsInvitation = new HashMap<String, TableInfo.Column>(7);
            _columnsInvitation.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1));
            _columnsInvitation.put("invitation_id", new TableInfo.Column("invitation_id", "INTEGER", true, 2));
            _columnsInvitation.put("service_area_id", new TableInfo.Column("service_area_id", "INTEGER", true, 0));
            _columnsInvitation.put("user_role_id", new TableInfo.Column("user_role_id", "INTEGER", true, 0));
            _columnsInvitation.put("invitation_owner_name", new TableInfo.Column("invitation_owner_name", "TEXT", true, 0));
            _columnsInvitation.put("device_name", new TableInfo.Column("device_name", "TEXT", false, 0));
            _columnsInvitation.put("state", new TableInfo.Column("state", "INTEGER", true, 0));
            final HashSet<TableInfo.ForeignKey> _foreignKeysInvitation = new HashSet<TableInfo.ForeignKey>(0);
            final HashSet<TableInfo.Index> _indicesInvitation = new HashSet<TableInfo.Index>(0);
            final TableInfo _infoInvitation = new TableInfo("invitation", _columnsInvitation, _foreignKeysInvitation, _indicesInvitation);
            final TableInfo _existingInvitation = TableInfo.read(_db, "invitation");
            if (! _infoInvitation.equals(_existingInvitation)) {
              throw new IllegalStateException("Migration didn't properly handle invitation(com.quavofen.ecogenie.associate.InvitationInfo).\n"
                      + " Expected:\n" + _infoInvitation + "\n"
                      + " Found:\n" + _existingInvitation);
            }
            final HashMap<String, TableInfo.Column> _columnsServiceAreaNew = new HashMap<String, TableInfo.Column>(6);
            _columnsServiceAreaNew.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1));
            _columnsServiceAreaNew.put("service_area_id", new TableInfo.Column("service_area_id", "INTEGER", true, 2));
            _columnsServiceAreaNew.put("area_name", new TableInfo.Column("area_name", "TEXT", false, 0));
            _columnsServiceAreaNew.put("owner_name", new TableInfo.Column("owner_name", "TEXT", false, 0));
            // The column name must match createAllTables exactly as spelled there.
            _columnsServiceAreaNew.put("member_cunt", new TableInfo.Column("member_cunt", "INTEGER", true, 0));
            _columnsServiceAreaNew.put("access_role", new TableInfo.Column("access_role", "INTEGER", true, 0));
            final HashSet<TableInfo.ForeignKey> _foreignKeysServiceAreaNew = new HashSet<TableInfo.ForeignKey>(0);
            final HashSet<TableInfo.Index> _indicesServiceAreaNew = new HashSet<TableInfo.Index>(0);
            final TableInfo _infoServiceAreaNew = new TableInfo("service_area_new", _columnsServiceAreaNew, _foreignKeysServiceAreaNew, _indicesServiceAreaNew);
            final TableInfo _existingServiceAreaNew = TableInfo.read(_db, "service_area_new");
            if (! _infoServiceAreaNew.equals(_existingServiceAreaNew)) {
              throw new IllegalStateException("Migration didn't properly handle service_area_new(com.quavofen.ecogenie.associate.ServiceAreaInfo).\n"
                      + " Expected:\n" + _infoServiceAreaNew + "\n"
                      + " Found:\n" + _existingServiceAreaNew);
            }
            final HashMap<String, TableInfo.Column> _columnsCubeEvent = new HashMap<String, TableInfo.Column>(8);
            _columnsCubeEvent.put("acc_id", new TableInfo.Column("acc_id", "TEXT", true, 1));
            _columnsCubeEvent.put("char_type", new TableInfo.Column("char_type", "TEXT", true, 2));
            // timestamp is the third key column, after acc_id and char_type.
            _columnsCubeEvent.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 3));
            _columnsCubeEvent.put("gateway_id", new TableInfo.Column("gateway_id", "TEXT", false, 0));
            _columnsCubeEvent.put("msg", new TableInfo.Column("msg", "TEXT", false, 0));
            _columnsCubeEvent.put("thumbnail", new TableInfo.Column("thumbnail", "TEXT", false, 0));
            _columnsCubeEvent.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
            _columnsCubeEvent.put("msg_id", new TableInfo.Column("msg_id", "INTEGER", true, 0));
            final HashSet<TableInfo.ForeignKey> _foreignKeysCubeEvent = new HashSet<TableInfo.ForeignKey>(0);
            final HashSet<TableInfo.Index> _indicesCubeEvent = new HashSet<TableInfo.Index>(0);
            final TableInfo _infoCubeEvent = new TableInfo("cube_event", _columnsCubeEvent, _foreignKeysCubeEvent, _indicesCubeEvent);
            final TableInfo _existingCubeEvent = TableInfo.read(_db, "cube_event");
            if (! _infoCubeEvent.equals(_existingCubeEvent)) {
              throw new IllegalStateException("Migration didn't properly handle cube_event(com.quavofen.ecogenie.associate.CubeEventInfo).\n"
                      + " Expected:\n" + _infoCubeEvent + "\n"
                      + " Found:\n" + _existingCubeEvent);
            }
            final HashMap<String, TableInfo.Column> _columnsVideoRecord = new HashMap<String, TableInfo.Column>(8);
            _columnsVideoRecord.put("gateway_id", new TableInfo.Column("gateway_id", "TEXT", true, 1));
            // thumbnail is second in the key and NOT NULL, as declared in video_record.
            _columnsVideoRecord.put("thumbnail", new TableInfo.Column("thumbnail", "TEXT", true, 2));
            _columnsVideoRecord.put("url", new TableInfo.Column("url", "TEXT", false, 0));
            _columnsVideoRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 0));
            _columnsVideoRecord.put("size", new TableInfo.Column("size", "INTEGER", true, 0));
            _columnsVideoRecord.put("length", new TableInfo.Column("length", "INTEGER", true, 0));
            _columnsVideoRecord.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0));
            _columnsVideoRecord.put("state", new TableInfo.Column("state", "INTEGER", false, 0));
            final HashSet<TableInfo.ForeignKey> _foreignKeysVideoRecord = new HashSet<TableInfo.ForeignKey>(0);
            final HashSet<TableInfo.Index> _indicesVideoRecord = new HashSet<TableInfo.Index>(0);
            final TableInfo _infoVideoRecord = new TableInfo("video_record", _columnsVideoRecord, _foreignKeysVideoRecord, _indicesVideoRecord);
            final TableInfo _existingVideoRecord = TableInfo.read(_db, "video_record");
            if (! _infoVideoRecord.equals(_existingVideoRecord)) {
              throw new IllegalStateException("Migration didn't properly handle video_record(com.quavofen.ecogenie.associate.VideoRecordInfo).\n"
                      + " Expected:\n" + _infoVideoRecord + "\n"
                      + " Found:\n" + _existingVideoRecord);
            }
            final HashMap<String, TableInfo.Column> _columnsElectricityPlanNew = new HashMap<String, TableInfo.Column>(6);
            // accessory_id is the whole primary key, so position 1 and NOT NULL.
            _columnsElectricityPlanNew.put("accessory_id", new TableInfo.Column("accessory_id", "TEXT", true, 1));
            _columnsElectricityPlanNew.put("plan_id", new TableInfo.Column("plan_id", "INTEGER", true, 0));
            _columnsElectricityPlanNew.put("capacity", new TableInfo.Column("capacity", "INTEGER", true, 0));
            _columnsElectricityPlanNew.put("capacity_unit", new TableInfo.Column("capacity_unit", "TEXT", true, 0));
            _columnsElectricityPlanNew.put("billing_day", new TableInfo.Column("billing_day", "INTEGER", true, 0));
            _columnsElectricityPlanNew.put("property", new TableInfo.Column("property", "TEXT", false, 0));
            final HashSet<TableInfo.ForeignKey> _foreignKeysElectricityPlanNew = new HashSet<TableInfo.ForeignKey>(0);
            final HashSet<TableInfo.Index> _indicesElectricityPlanNew = new HashSet<TableInfo.Index>(0);
            final TableInfo _infoElectricityPlanNew = new TableInfo("electricity_plan_new", _columnsElectricityPlanNew, _foreignKeysElectricityPlanNew, _indicesElectricityPlanNew);
            final TableInfo _existingElectricityPlanNew = TableInfo.read(_db, "electricity_plan_new");
            if (! _infoElectricityPlanNew.equals(_existingElectricityPlanNew)) {
              throw new IllegalStateException("Migration didn't properly handle electricity_plan_new(com.quavofen.ecogenie.associate.ElectricityPlanInfo).\n"
                      + " Expected:\n" + _infoElectricityPlanNew + "\n"
                      + " Found:\n" + _existingElectricityPlanNew);
            }
          }
        }, "7c0842b2fce5c3cba3290257b79e80d1", "5f084060b3b25477f6fccc521942558d");
    // The helper is configured with the app context, the database file name from the
    // configuration, and the callback built above.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfig.name(configuration.name);
    _sqliteConfig.callback(_openCallback);
    // The factory supplied in the configuration decides the concrete helper. The callback runs
    // when that helper first opens the database.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig.build());
    return _helper;
  }
  
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These names must match the created tables; a table missing here is not tracked for change
    // notifications.
    return new InvalidationTracker(this, "cube","accessory_new","characteristics","invitation","service_area_new","cube_event","video_record","electricity_plan_new");
  }
  
  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, since the deletes and VACUUM below do blocking disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All deletes share one transaction. If any DELETE throws, setTransactionSuccessful is
      // skipped and endTransaction rolls every table back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `cube`");
      _db.execSQL("DELETE FROM `accessory_new`");
      _db.execSQL("DELETE FROM `characteristics`");
      _db.execSQL("DELETE FROM `invitation`");
      _db.execSQL("DELETE FROM `service_area_new`");
      _db.execSQL("DELETE FROM `cube_event`");
      _db.execSQL("DELETE FROM `video_record`");
      _db.execSQL("DELETE FROM `electricity_plan_new`");
      super.setTransactionSuccessful();
    } finally {
      // The finally block runs whether or not the deletes succeeded.
      super.endTransaction();
      // A FULL checkpoint writes the write-ahead log back into the main file. The returned cursor
      // is closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so it runs only when no outer transaction is
      // still open.
      if(!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }
  
  @Override
  public ServiceAreaDao getServiceAreaDao() {
    // Fast path: once the field is set, it is returned without locking.
    if (serviceAreaDao != null) {
      return serviceAreaDao;
    } else {
      // Threads that saw null take the lock and check again. Of two racing callers, only the first
      // constructs, and both get the same instance.
      synchronized(this) {
        if(serviceAreaDao == null) {
          // The instance built is the one this getter returns every time after.
          serviceAreaDao = new ServiceAreaDaoImpl(this);
        }
        return serviceAreaDao;
      }
    }
  }
  
  @Override
  public VideoRecordDao getVideoRecordDao() {
    // Same lazy single-instance pattern as the other getters, for the video_record DAO.
    if (videoRecordDao != null) {
      return videoRecordDao;
    } else {
      synchronized(this) {
        if(videoRecordDao == null) {
          videoRecordDao = new VideoRecordDaoImpl(this);
        }
        return videoRecordDao;
      }
    }
  }
  
  @Override
  public CubeDao getCubeDao() {
    // Same lazy single-instance pattern for the cube DAO.
    if (cubeDao != null) {
      return cubeDao;
    } else {
      synchronized(this) {
        if(cubeDao == null) {
          cubeDao = new CubeDaoImpl(this);
        }
        return cubeDao;
      }
    }
  }
  
  @Override
  public CubeEventDao getCubeEventDao() {
    // Same lazy single-instance pattern for the cube_event DAO.
    if (cubeEventDao != null) {
      return cubeEventDao;
    } else {
      synchronized(this) {
        if(cubeEventDao == null) {
          cubeEventDao = new CubeEventDaoImpl(this);
        }
        return cubeEventDao;
      }
    }
  }
  
  @Override
  public ElectricityPlanDao getElectricityPlanDao() {
    // Same lazy single-instance pattern for the electricity plan DAO.
    if (electricityPlanDao != null) {
      return electricityPlanDao;
    } else {
      synchronized(this) {
        if(electricityPlanDao == null) {
          electricityPlanDao = new ElectricityPlanDaoImpl(this);
        }
        return electricityPlanDao;
      }
    }
  }
  
  @Override
  public InvitationDao getShareInvitationDao() {
    // This getter's name differs from its field, invitationDao, but follows the same lazy pattern.
    if (invitationDao != null) {
      return invitationDao;
    } else {
      synchronized(this) {
        if(invitationDao == null) {
          // Stored in invitationDao and returned on every later call.
          invitationDao = new InvitationDaoImpl(this);
        }
        return invitationDao;
      }
    }
  }
  
  @Override
  public AccessoryDao getAccessoryDao() {
    // Same lazy single-instance pattern; the AccessoryDao interface gives this object's
    // operations.
    if (accessoryDao != null) {
      return accessoryDao;
    } else {
      synchronized(this) {
        if(accessoryDao == null) {
          accessoryDao = new AccessoryDaoImpl(this);
        }
        return accessoryDao;
      }
    }
  }
  
  @Override
  public CharacteristicDao getCharacteristicDao() {
    // The getter is getCharacteristicDao, but the field it fills is characteristicsDao.
    if (characteristicsDao != null) {
      return characteristicsDao;
    } else {
      synchronized(this) {
        if(characteristicsDao == null) {
          characteristicsDao = new CharacteristicDaoImpl(this);
        }
        return characteristicsDao;
      }
    }
  }
}
