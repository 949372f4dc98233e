/*
 * Removes per-accessory entries from the private preferences file "ACCESSORY_EVENT_PREF".
 * getInstance hands out one shared instance built on the application context. Each removal method
 * builds a key by joining a fixed prefix to the accessory uuid and deletes that key.
 */
package app.accessory;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AccessoryEventManager {
    /**
     * Created lazily on the first getInstance call; later calls return it whatever context they
     * pass.
     */
    private static AccessoryEventManager instance;
    private Context appContext;
    private Map<String, Object> counters = new HashMap<String, Object>(0);
    private Map<String, Object> mEventCounts = new HashMap(0);

    public AccessoryEventManager(Context context) {
        super();
        // Only the application context is kept, so this long-lived object does not hold on to the
        // caller's activity.
        this.appContext = context.getApplicationContext();
    }

    public static AccessoryEventManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccessoryEventManager(context);
        }
        return instance;
    }

    private SharedPreferences getPrefs() {
        return appContext.getSharedPreferences("ACCESSORY_EVENT_PREF", Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor() {
        return getPrefs().edit();
    }

    public void clearVideoSync(String uuid) {
        removeSyncInfo(uuid, "video_sync_");
    }

    public void clearMotionSync(String uuid) {
        removeSyncInfo(uuid, "motion_sync_");
    }

    public void clearThermoSync(String uuid) {
        removeSyncInfo(uuid, "thermo_sync_");
    }

    public void removeSyncInfo(String uuid, String sync_item) {
        // For example, prefix "video_sync_" and uuid "abc" give the key "video_sync_abc". commit
        // writes synchronously, so the key is already removed from storage when this returns.
        String prefKey = sync_item + uuid;
        getEditor().remove(prefKey).commit();
        Log.d("AccessoryEventManager", "removeSyncInfo():" + prefKey);
    }

    public void removeEventCounter(String uuid) {
        // The stored key is "001_" followed by the uuid, while the in-memory map is keyed by the
        // bare uuid.
        String prefKey = "001" + "_" + uuid;
        counters.remove(uuid);
        Log.d("AccessoryEventManager", "removeAccessoryEventCounter():" + prefKey);
        // apply queues the write in the background, unlike the synchronous commit in
        // removeSyncInfo.
        getEditor().remove(prefKey).apply();
    }
}
