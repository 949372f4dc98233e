package com.quavofen.ecogenie.associate.db;

import androidx.room.f;
import androidx.room.k;
import androidx.room.r.g;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Room database over eight tables. Each getter below builds its DAO once on first use and then
 * returns that same instance. clearAllTables empties every table in one transaction.
 */
public final class AssociateDatabase_Impl extends AssociateDatabase {
  /**
   * volatile is required by the double-checked locking in the getters. Without it, a thread on the
   * unlocked fast path could see a reference to a DAO whose construction has not finished.
   */
  private volatile CubeDao cubeDao;
  
  private volatile AccessoryDao accessoryDao;
  
  private volatile CharacteristicDao characteristicsDao;
  
  private volatile RecordDao2 serviceAreaDao;
  
  private volatile ServiceAreaDao invitationDao;
  
  private volatile RecordDao cubeEventDao;
  
  private volatile CubeDao2 videoRecordDao;
  
  private volatile ElectricityPlanDao electricityPlanDao;
  
  @Override
  protected b.r.a.c_2 createOpenHelper(androidx.room.a_2 configuration) {
    k _openCallback = new k(configuration, new k.a_2(9) {
          @Override
          public void createAllTables(b.r.a.b_2 _db) {
            // Composite key (user_id, uuid). The same uuid may appear once per user_id, but never
            // twice for one user.
            _db.a("CREATE TABLE IF NOT EXISTS `cube` (`user_id` TEXT NOT NULL, `uuid` TEXT NOT NULL, `name` TEXT, `type` INTEGER NOT NULL, `capability` INTEGER NOT NULL, `role` TEXT, `auth` TEXT, `fw_version` TEXT, `service_area_id` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `uuid`))");
            _db.a("CREATE TABLE IF NOT EXISTS `accessory_new` (`accessory_uuid` TEXT NOT NULL, `host_uuid` TEXT, `identify` INTEGER NOT NULL, `accessory_name` TEXT, `manufacturer` TEXT, `serial_num` TEXT, `model` TEXT, `fw_version` TEXT, `hw_version` TEXT, `sw_version` TEXT, `state` INTEGER, `mute` INTEGER NOT NULL, PRIMARY KEY(`accessory_uuid`))");
            _db.a("CREATE TABLE IF NOT EXISTS `characteristics` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT, `service_type` TEXT, `type` TEXT, `iid` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `value` TEXT)");
            _db.a("CREATE TABLE IF NOT EXISTS `invitation` (`user_id` TEXT NOT NULL, `invitation_id` INTEGER NOT NULL, `service_area_id` INTEGER NOT NULL, `user_role_id` INTEGER NOT NULL, `invitation_owner_name` TEXT NOT NULL, `device_name` TEXT, `state` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `invitation_id`))");
            _db.a("CREATE TABLE IF NOT EXISTS `service_area_new` (`user_id` TEXT NOT NULL, `service_area_id` INTEGER NOT NULL, `area_name` TEXT, `owner_name` TEXT, `member_cunt` INTEGER NOT NULL, `access_role` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `service_area_id`))");
            // Key is (acc_id, char_type, timestamp). A second event with all three equal collides
            // with the first.
            _db.a("CREATE TABLE IF NOT EXISTS `cube_event` (`acc_id` TEXT NOT NULL, `char_type` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `gateway_id` TEXT, `msg` TEXT, `thumbnail` TEXT, `status` INTEGER NOT NULL, `msg_id` INTEGER NOT NULL, PRIMARY KEY(`acc_id`, `char_type`, `timestamp`))");
            // Key is (gateway_id, thumbnail). Both columns are NOT NULL, so neither part of the
            // key may be null.
            _db.a("CREATE TABLE IF NOT EXISTS `video_record` (`gateway_id` TEXT NOT NULL, `thumbnail` TEXT NOT NULL, `url` TEXT, `id` INTEGER NOT NULL, `size` INTEGER NOT NULL, `length` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `state` INTEGER, PRIMARY KEY(`gateway_id`, `thumbnail`))");
            // accessory_id alone is the key, so each accessory holds at most one row here.
            _db.a("CREATE TABLE IF NOT EXISTS `electricity_plan_new` (`accessory_id` TEXT NOT NULL, `plan_id` INTEGER NOT NULL, `capacity` INTEGER NOT NULL, `capacity_unit` TEXT NOT NULL, `billing_day` INTEGER NOT NULL, `property` TEXT, PRIMARY KEY(`accessory_id`))");
            _db.a("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            // INSERT OR REPLACE on fixed id 42 keeps exactly one row in room_master_table across
            // repeated runs. Keep this hash identical to the first string passed after this
            // callback, further below.
            _db.a("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"7c0842b2fce5c3cba3290257b79e80d1\")");
          }
          
          @Override
          public void dropAllTables(b.r.a.b_2 _db) {
            // Drops the same eight tables that createAllTables creates, and leaves
            // room_master_table alone. Any table added there must be added here too.
            _db.a("DROP TABLE IF EXISTS `cube`");
            _db.a("DROP TABLE IF EXISTS `accessory_new`");
            _db.a("DROP TABLE IF EXISTS `characteristics`");
            _db.a("DROP TABLE IF EXISTS `invitation`");
            _db.a("DROP TABLE IF EXISTS `service_area_new`");
            _db.a("DROP TABLE IF EXISTS `cube_event`");
            _db.a("DROP TABLE IF EXISTS `video_record`");
            _db.a("DROP TABLE IF EXISTS `electricity_plan_new`");
          }
          
          @Override
          protected void onCreate(b.r.a.b_2 _db) {
            // A null list means no callbacks were registered, and the loop is skipped. The size is
            // read once, so callbacks run in list order over the list as it was on entry.
            if(AssociateDatabase_Impl.this.mCallbacks != null) {
              for(int _i = 0, _size = AssociateDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                ((androidx.room.i.b_2)AssociateDatabase_Impl.this.mCallbacks.get(_i)).a(_db);
              }
            }
          }
          
          @Override
          public void onOpen(b.r.a.b_2 _db) {
            // The connection is stored before the invalidation tracker is set up and before the
            // callbacks run, so both see this connection.
            AssociateDatabase_Impl.this.mDatabase = _db;
            AssociateDatabase_Impl.this.internalInitInvalidationTracker(_db);
            if(AssociateDatabase_Impl.this.mCallbacks != null) {
              for(int _i = 0, _size = AssociateDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                ((androidx.room.i.b_2)AssociateDatabase_Impl.this.mCallbacks.get(_i)).c(_db);
              }
            }
          }
          
          @Override
          protected void validateMigration(b.r.a.b_2 _db) {
            // Each table is described column by column. The boolean is true exactly where the
            // CREATE statement says NOT NULL. The last number is the column's position in the
            // PRIMARY KEY clause, for example user_id 1 and uuid 2, and 0 for non-key columns. The
            // map is sized to the column count, 9 here.
            final HashMap<String, g.a_2> _columnsCube = new HashMap<String, g.a_2>(9);
            _columnsCube.put("user_id", new g.a_2("user_id", "TEXT", true, 1));
            _columnsCube.put("uuid", new g.a_2("uuid", "TEXT", true, 2));
            _columnsCube.put("name", new g.a_2("name", "TEXT", false, 0));
            _columnsCube.put("type", new g.a_2("type", "INTEGER", true, 0));
            _columnsCube.put("capability", new g.a_2("capability", "INTEGER", true, 0));
            _columnsCube.put("role", new g.a_2("role", "TEXT", false, 0));
            _columnsCube.put("auth", new g.a_2("auth", "TEXT", false, 0));
            _columnsCube.put("fw_version", new g.a_2("fw_version", "TEXT", false, 0));
            _columnsCube.put("service_area_id", new g.a_2("service_area_id", "INTEGER", true, 0));
            // No table declares foreign keys or indices, so every table's expected sets are empty.
            // A live table that has either fails the comparison.
            final HashSet<g.b_2> _foreignKeysCube = new HashSet<g.b_2>(0);
            final HashSet<g.d_2> _indicesCube = new HashSet<g.d_2>(0);
            final g _infoCube = new g("cube", _columnsCube, _foreignKeysCube, _indicesCube);
            final g _existingCube = g.a(_db, "cube");
            // The first table that differs throws, and tables after it are not checked. The
            // message carries the expected and the found description so the difference can be read
            // off directly.
            if (! _infoCube.equals(_existingCube)) {
              throw new IllegalStateException("Migration didn't properly handle cube(com.quavofen.ecogenie.associate.CubeInfo).\n"
                      + " Expected:\n" + _infoCube + "\n"
                      + " Found:\n" + _existingCube);
            }
            final HashMap<String, g.a_2> _columnsAccessoryNew = new HashMap<String, g.a_2>(12);
            _columnsAccessoryNew.put("accessory_uuid", new g.a_2("accessory_uuid", "TEXT", true, 1));
            _columnsAccessoryNew.put("host_uuid", new g.a_2("host_uuid", "TEXT", false, 0));
            _columnsAccessoryNew.put("identify", new g.a_2("identify", "INTEGER", true, 0));
            _columnsAccessoryNew.put("accessory_name", new g.a_2("accessory_name", "TEXT", false, 0));
            _columnsAccessoryNew.put("manufacturer", new g.a_2("manufacturer", "TEXT", false, 0));
            _columnsAccessoryNew.put("serial_num", new g.a_2("serial_num", "TEXT", false, 0));
            _columnsAccessoryNew.put("model", new g.a_2("model", "TEXT", false, 0));
            _columnsAccessoryNew.put("fw_version", new g.a_2("fw_version", "TEXT", false, 0));
            _columnsAccessoryNew.put("hw_version", new g.a_2("hw_version", "TEXT", false, 0));
            _columnsAccessoryNew.put("sw_version", new g.a_2("sw_version", "TEXT", false, 0));
            // state is INTEGER without NOT NULL, so it is marked nullable. The mute column below
            // is NOT NULL.
            _columnsAccessoryNew.put("state", new g.a_2("state", "INTEGER", false, 0));
            _columnsAccessoryNew.put("mute", new g.a_2("mute", "INTEGER", true, 0));
            final HashSet<g.b_2> _foreignKeysAccessoryNew = new HashSet<g.b_2>(0);
            final HashSet<g.d_2> _indicesAccessoryNew = new HashSet<g.d_2>(0);
            final g _infoAccessoryNew = new g("accessory_new", _columnsAccessoryNew, _foreignKeysAccessoryNew, _indicesAccessoryNew);
            final g _existingAccessoryNew = g.a(_db, "accessory_new");
            if (! _infoAccessoryNew.equals(_existingAccessoryNew)) {
              throw new IllegalStateException("Migration didn't properly handle accessory_new(com.quavofen.ecogenie.associate.AccessoryInfo).\n"
                      + " Expected:\n" + _infoAccessoryNew + "\n"
                      + " Found:\n" + _existingAccessoryNew);
            }
            final HashMap<String, g.a_2> _columnsCharacteristics = new HashMap<String, g.a_2>(7);
            // _id is INTEGER PRIMARY KEY AUTOINCREMENT, which is key position 1 and NOT NULL.
            _columnsCharacteristics.put("_id", new g.a_2("_id", "INTEGER", true, 1));
            _columnsCharacteristics.put("uuid", new g.a_2("uuid", "TEXT", false, 0));
            _columnsCharacteristics.put("service_type", new g.a_2("service_type", "TEXT", false, 0));
            _columnsCharacteristics.put("type", new g.a_2("type", "TEXT", false, 0));
            _columnsCharacteristics.put("iid", new g.a_2("iid", "INTEGER", true, 0));
            _columnsCharacteristics.put("enabled", new g.a_2("enabled", "INTEGER", true, 0));
            _columnsCharacteristics.put("value", new g.a_2("value", "TEXT", false, 0));
            final HashSet<g.b_2> _foreignKeysCharacteristics = new HashSet<g.b_2>(0);
            final HashSet<g.d_2> _indicesCharacteristics = new HashSet<g.d_2>(0);
            final g _infoCharacteristics = new g("characteristics", _columnsCharacteristics, _foreignKeysCharacteristics, _indicesCharacteristics);
            final g _existingCharacteristics = g.a(_db, "characteristics");
            if (! _infoCharacteristics.equals(_existingCharacteristics)) {
              throw new IllegalStateException("Migration didn't properly handle characteristics(com.quavofen.ecogenie.associate.CharacteristicsInfo).\n"
                      + " Expected:\n" + _infoCharacteristics + "\n"
                      + " Found:\n" + _existingCharacteristics);
            }
            final HashMap<String, g.a_2> _columnsInvitation = new HashMap<String, g.a_2>(7);
            _columnsInvitation.put("user_id", new g.a_2("user_id", "TEXT", true, 1));
            _columnsInvitation.put("invitation_id", new g.a_2("invitation_id", "INTEGER", true, 2));
            _columnsInvitation.put("service_area_id", new g.a_2("service_area_id", "INTEGER", true, 0));
            _columnsInvitation.put("user_role_id", new g.a_2("user_role_id", "INTEGER", true, 0));
            _columnsInvitation.put("invitation_owner_name", new g.a_2("invitation_owner_name", "TEXT", true, 0));
            _columnsInvitation.put("device_name", new g.a_2("device_name", "TEXT", false, 0));
            _columnsInvitation.put("state", new g.a_2("state", "INTEGER", true, 0));
            final HashSet<g.b_2> _foreignKeysInvitation = new HashSet<g.b_2>(0);
            final HashSet<g.d_2> _indicesInvitation = new HashSet<g.d_2>(0);
            final g _infoInvitation = new g("invitation", _columnsInvitation, _foreignKeysInvitation, _indicesInvitation);
            final g _existingInvitation = g.a(_db, "invitation");
            if (! _infoInvitation.equals(_existingInvitation)) {
              throw new IllegalStateException("Migration didn't properly handle invitation(com.quavofen.ecogenie.associate.InvitationInfo).\n"
                      + " Expected:\n" + _infoInvitation + "\n"
                      + " Found:\n" + _existingInvitation);
            }
            final HashMap<String, g.a_2> _columnsServiceAreaNew = new HashMap<String, g.a_2>(6);
            _columnsServiceAreaNew.put("user_id", new g.a_2("user_id", "TEXT", true, 1));
            _columnsServiceAreaNew.put("service_area_id", new g.a_2("service_area_id", "INTEGER", true, 2));
            _columnsServiceAreaNew.put("area_name", new g.a_2("area_name", "TEXT", false, 0));
            _columnsServiceAreaNew.put("owner_name", new g.a_2("owner_name", "TEXT", false, 0));
            // The name must match the SQL column exactly as spelled, or this check fails.
            _columnsServiceAreaNew.put("member_cunt", new g.a_2("member_cunt", "INTEGER", true, 0));
            _columnsServiceAreaNew.put("access_role", new g.a_2("access_role", "INTEGER", true, 0));
            final HashSet<g.b_2> _foreignKeysServiceAreaNew = new HashSet<g.b_2>(0);
            final HashSet<g.d_2> _indicesServiceAreaNew = new HashSet<g.d_2>(0);
            final g _infoServiceAreaNew = new g("service_area_new", _columnsServiceAreaNew, _foreignKeysServiceAreaNew, _indicesServiceAreaNew);
            final g _existingServiceAreaNew = g.a(_db, "service_area_new");
            if (! _infoServiceAreaNew.equals(_existingServiceAreaNew)) {
              throw new IllegalStateException("Migration didn't properly handle service_area_new(com.quavofen.ecogenie.associate.ServiceAreaInfo).\n"
                      + " Expected:\n" + _infoServiceAreaNew + "\n"
                      + " Found:\n" + _existingServiceAreaNew);
            }
            final HashMap<String, g.a_2> _columnsCubeEvent = new HashMap<String, g.a_2>(8);
            _columnsCubeEvent.put("acc_id", new g.a_2("acc_id", "TEXT", true, 1));
            _columnsCubeEvent.put("char_type", new g.a_2("char_type", "TEXT", true, 2));
            // Third key column, which matches the three-part PRIMARY KEY of cube_event.
            _columnsCubeEvent.put("timestamp", new g.a_2("timestamp", "INTEGER", true, 3));
            _columnsCubeEvent.put("gateway_id", new g.a_2("gateway_id", "TEXT", false, 0));
            _columnsCubeEvent.put("msg", new g.a_2("msg", "TEXT", false, 0));
            _columnsCubeEvent.put("thumbnail", new g.a_2("thumbnail", "TEXT", false, 0));
            _columnsCubeEvent.put("status", new g.a_2("status", "INTEGER", true, 0));
            _columnsCubeEvent.put("msg_id", new g.a_2("msg_id", "INTEGER", true, 0));
            final HashSet<g.b_2> _foreignKeysCubeEvent = new HashSet<g.b_2>(0);
            final HashSet<g.d_2> _indicesCubeEvent = new HashSet<g.d_2>(0);
            final g _infoCubeEvent = new g("cube_event", _columnsCubeEvent, _foreignKeysCubeEvent, _indicesCubeEvent);
            final g _existingCubeEvent = g.a(_db, "cube_event");
            if (! _infoCubeEvent.equals(_existingCubeEvent)) {
              throw new IllegalStateException("Migration didn't properly handle cube_event(com.quavofen.ecogenie.associate.CubeEventInfo).\n"
                      + " Expected:\n" + _infoCubeEvent + "\n"
                      + " Found:\n" + _existingCubeEvent);
            }
            final HashMap<String, g.a_2> _columnsVideoRecord = new HashMap<String, g.a_2>(8);
            _columnsVideoRecord.put("gateway_id", new g.a_2("gateway_id", "TEXT", true, 1));
            _columnsVideoRecord.put("thumbnail", new g.a_2("thumbnail", "TEXT", true, 2));
            _columnsVideoRecord.put("url", new g.a_2("url", "TEXT", false, 0));
            _columnsVideoRecord.put("id", new g.a_2("id", "INTEGER", true, 0));
            _columnsVideoRecord.put("size", new g.a_2("size", "INTEGER", true, 0));
            _columnsVideoRecord.put("length", new g.a_2("length", "INTEGER", true, 0));
            _columnsVideoRecord.put("timestamp", new g.a_2("timestamp", "INTEGER", true, 0));
            _columnsVideoRecord.put("state", new g.a_2("state", "INTEGER", false, 0));
            final HashSet<g.b_2> _foreignKeysVideoRecord = new HashSet<g.b_2>(0);
            final HashSet<g.d_2> _indicesVideoRecord = new HashSet<g.d_2>(0);
            final g _infoVideoRecord = new g("video_record", _columnsVideoRecord, _foreignKeysVideoRecord, _indicesVideoRecord);
            final g _existingVideoRecord = g.a(_db, "video_record");
            if (! _infoVideoRecord.equals(_existingVideoRecord)) {
              throw new IllegalStateException("Migration didn't properly handle video_record(com.quavofen.ecogenie.associate.VideoRecordInfo).\n"
                      + " Expected:\n" + _infoVideoRecord + "\n"
                      + " Found:\n" + _existingVideoRecord);
            }
            final HashMap<String, g.a_2> _columnsElectricityPlanNew = new HashMap<String, g.a_2>(6);
            _columnsElectricityPlanNew.put("accessory_id", new g.a_2("accessory_id", "TEXT", true, 1));
            _columnsElectricityPlanNew.put("plan_id", new g.a_2("plan_id", "INTEGER", true, 0));
            _columnsElectricityPlanNew.put("capacity", new g.a_2("capacity", "INTEGER", true, 0));
            _columnsElectricityPlanNew.put("capacity_unit", new g.a_2("capacity_unit", "TEXT", true, 0));
            _columnsElectricityPlanNew.put("billing_day", new g.a_2("billing_day", "INTEGER", true, 0));
            _columnsElectricityPlanNew.put("property", new g.a_2("property", "TEXT", false, 0));
            final HashSet<g.b_2> _foreignKeysElectricityPlanNew = new HashSet<g.b_2>(0);
            final HashSet<g.d_2> _indicesElectricityPlanNew = new HashSet<g.d_2>(0);
            final g _infoElectricityPlanNew = new g("electricity_plan_new", _columnsElectricityPlanNew, _foreignKeysElectricityPlanNew, _indicesElectricityPlanNew);
            final g _existingElectricityPlanNew = g.a(_db, "electricity_plan_new");
            if (! _infoElectricityPlanNew.equals(_existingElectricityPlanNew)) {
              throw new IllegalStateException("Migration didn't properly handle electricity_plan_new(com.quavofen.ecogenie.associate.ElectricityPlanInfo).\n"
                      + " Expected:\n" + _infoElectricityPlanNew + "\n"
                      + " Found:\n" + _existingElectricityPlanNew);
            }
          }
        }, "7c0842b2fce5c3cba3290257b79e80d1", "5f084060b3b25477f6fccc521942558d");
    // The open callback is attached to this builder before the next line turns it into the helper,
    // so the schema callbacks above belong to the returned helper.
    final b.r.a.c_2.b_2.a_2 _sqliteConfig = b.r.a.c_2.b_2.a(configuration.b);
    _sqliteConfig.a(configuration.c);
    _sqliteConfig.a(_openCallback);
    final b.r.a.c_2 _helper = configuration.a.a(_sqliteConfig.a());
    return _helper;
  }
  
  @Override
  protected f createInvalidationTracker() {
    // The same eight table names as createAllTables. room_master_table is not listed.
    return new f(this, "cube","accessory_new","characteristics","invitation","service_area_new","cube_event","video_record","electricity_plan_new");
  }
  
  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, because the deletes, checkpoint and VACUUM below can take
    // a long time.
    super.assertNotMainThread();
    final b.r.a.b_2 _db = super.getOpenHelper().a();
    try {
      // All eight deletes share one transaction. setTransactionSuccessful is reached only if every
      // delete succeeded, so an exception leaves all tables as they were.
      super.beginTransaction();
      _db.a("DELETE FROM `cube`");
      _db.a("DELETE FROM `accessory_new`");
      _db.a("DELETE FROM `characteristics`");
      _db.a("DELETE FROM `invitation`");
      _db.a("DELETE FROM `service_area_new`");
      _db.a("DELETE FROM `cube_event`");
      _db.a("DELETE FROM `video_record`");
      _db.a("DELETE FROM `electricity_plan_new`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This runs in finally, so it happens even after a failed delete. In WAL mode, the FULL
      // checkpoint moves the log back into the main file before VACUUM. The returned result is not
      // needed and is closed at once.
      _db.c("PRAGMA wal_checkpoint(FULL)").close();
      if(!_db.h()) {
        // SQLite rejects VACUUM inside an open transaction. It runs here only after endTransaction
        // and only when the check above allows it.
        _db.a("VACUUM");
      }
    }
  }
  
  @Override
  public ServiceAreaDao getInvitationDao() {
    // Fast path without locking once the DAO exists.
    if (invitationDao != null) {
      return invitationDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, so two threads that both saw null build only one instance.
        if(invitationDao == null) {
          // Field and type names here do not follow the table names. The instance built is the one
          // this getter returns every time after.
          invitationDao = new ServiceAreaDaoImpl(this);
        }
        return invitationDao;
      }
    }
  }
  
  @Override
  public CubeDao2 getVideoRecordDao() {
    if (videoRecordDao != null) {
      return videoRecordDao;
    } else {
      synchronized(this) {
        if(videoRecordDao == null) {
          // Built once and returned on every later call.
          videoRecordDao = new VideoRecordDaoImpl(this);
        }
        return videoRecordDao;
      }
    }
  }
  
  @Override
  public CubeDao getCubeDao() {
    if (cubeDao != null) {
      return cubeDao;
    } else {
      synchronized(this) {
        if(cubeDao == null) {
          // Same double-checked pattern. Creation happens only while holding this database's
          // monitor.
          cubeDao = new CubeDaoImpl(this);
        }
        return cubeDao;
      }
    }
  }
  
  @Override
  public RecordDao getCubeEventDao() {
    if (cubeEventDao != null) {
      return cubeEventDao;
    } else {
      synchronized(this) {
        if(cubeEventDao == null) {
          // Built once and returned on every later call.
          cubeEventDao = new CubeEventDaoImpl(this);
        }
        return cubeEventDao;
      }
    }
  }
  
  @Override
  public ElectricityPlanDao getElectricityPlanDao() {
    if (electricityPlanDao != null) {
      return electricityPlanDao;
    } else {
      synchronized(this) {
        if(electricityPlanDao == null) {
          // Built once and returned on every later call.
          electricityPlanDao = new ElectricityPlanDaoImpl(this);
        }
        return electricityPlanDao;
      }
    }
  }
  
  @Override
  public RecordDao2 getServiceAreaDao2() {
    if (serviceAreaDao != null) {
      return serviceAreaDao;
    } else {
      synchronized(this) {
        if(serviceAreaDao == null) {
          // Stored in serviceAreaDao and returned on every later call.
          serviceAreaDao = new InvitationDaoImpl(this);
        }
        return serviceAreaDao;
      }
    }
  }
  
  @Override
  public AccessoryDao getAccessoryDao() {
    if (accessoryDao != null) {
      return accessoryDao;
    } else {
      synchronized(this) {
        if(accessoryDao == null) {
          // Built once and returned on every later call.
          accessoryDao = new AccessoryDaoImpl(this);
        }
        return accessoryDao;
      }
    }
  }
  
  @Override
  public CharacteristicDao getCharacteristicDao() {
    if (characteristicsDao != null) {
      return characteristicsDao;
    } else {
      synchronized(this) {
        if(characteristicsDao == null) {
          // Built once and returned on every later call.
          characteristicsDao = new CharacteristicDaoImpl(this);
        }
        return characteristicsDao;
      }
    }
  }
}
