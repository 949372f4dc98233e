/*
 * Keeps, for each user and screen, an ordered list of card entries (type, id, position,
 * visibility) that mirrors the "positions" object in position.json. loadForUser reads the file, or
 * builds defaults from the associated gateways' accessories when the user has no entry, and turns
 * the screen's array into PositionItem objects sorted by pos. Callers change that shared list
 * through moveItem, addItem, addCardData, removeItem or PositionItem.setShow. syncToJson then
 * merges the list back into the JSON tree and rewrites the whole file. The file's timestamp is
 * compared with the time of the last read or write, so a repeat load skips parsing when nothing
 * changed.
 */
package com.quavofen.ecogenie.ui.dashboard.devicelist;

import android.annotation.SuppressLint;
import android.content.Context;

import app.gateway.manager.GatewayManager;
import app.log.AppLog;
import app.model.Accessory;

import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.mirilin.lib.gateway.NDGateway;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads and saves the order and visibility of the cards of each user in position.json.
 */
public class PositionLoader {

    /**
     * Held only by moveItem and syncToJson while they reorder the list or copy it into the JSON
     * tree; the other methods that touch items do not take it.
     */
    private final Object lock = new Object();

    /**
     * The loader's one list of cards for the current user and screen; every public method returns
     * this same instance, so callers see later changes through it.
     */
    private List<PositionItem> items = new ArrayList<PositionItem>();

    private Context appContext;

    /**
     * Parsed whole file, shaped as {"positions": {userId: {"dashboard": [...], "control":
     * [...]}}}, each entry holding type, pos, show and id; null until the first read or default
     * build.
     */
    private JSONObject root;
    private String userId;
    /**
     * Picks which array, "dashboard" or "control", this loader reads and writes.
     */
    private Screen screen;
    private final String filePath;

    private boolean logEnabled = true;
    /**
     * Time of the last read or write in milliseconds; -1 forces a reload, since File.lastModified
     * reports at least 0 even for a missing file.
     */
    private long lastModified = -1;

    public PositionLoader(Context context, Screen screen) {
        appContext = context.getApplicationContext();

        this.screen = screen;
        // position.json sits directly under the app's internal files directory.
        filePath = appContext.getFilesDir().getPath() + File.separator + "position.json";
    }

    /**
     * Writes the whole root, with every user and both screens, indented by 4.
     */
    private void saveJson() throws JSONException, IOException {
        File file = new File(filePath);
        if (file.exists() == false) {
            file.createNewFile();
        }

        // The whole tree is written, so other users' entries and the other screen's array are kept
        // as they were read.
        String jsonString = root.toString(4);
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        writer.write(jsonString);
        writer.close();

        // Stamping the file with the same time stored here makes isFileModified report false right
        // after this loader's own write, so the next loadForUser returns the cached list instead
        // of parsing again.
        lastModified = System.currentTimeMillis();
        file.setLastModified(lastModified);

        if (logEnabled) {
            log("save");
        }
    }

    private JSONArray getPositionArray() {
        JSONArray jsonArray = null;

        switch (screen) {
            case DASHBOARD:
                try {
                    log("getPositionJson, user id: " + userId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // optJSONObject and optJSONArray yield null for a missing key, so a user without
                // this screen's array gives null here; buildItems then leaves the list as it is.
                jsonArray = root.optJSONObject("positions")
                                .optJSONObject(userId)
                                .optJSONArray("dashboard");

                break;

            case CONTROL:
                jsonArray = root.optJSONObject("positions")
                                .optJSONObject(userId)
                                .optJSONArray("control");

                break;
        }

        return jsonArray;
    }

    private void readFile(String userId) throws IOException, JSONException {
        File file = new File(filePath);
        if(file.exists()) {
            // Lines are appended without their breaks; JSON treats breaks only as whitespace, so
            // parsing is unaffected.
            StringBuilder builder = new StringBuilder(1024 * 2);
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            try {
                String line = null;
                while( (line = in.readLine()) != null ) {
                    builder.append(line);
                }
            } finally {
                in.close();
            }

            root = new JSONObject(builder.toString());

            // A file that lacks this user gets a default entry added to the existing tree, keeping
            // the other users.
            JSONObject user = root.optJSONObject("positions").optJSONObject(userId);
            if(user == null) {
                createDefault(userId);
            }

        } else {
            createDefault(userId);
        }

        // Taken after any default save, so that save does not count as a change. When no file
        // exists, as after a CONTROL default, both sides of the later check are 0 and the cached
        // list is reused.
        lastModified = file.lastModified();
    }

    private void buildItems() throws JSONException {
        JSONArray jsonArray = getPositionArray();
        if(jsonArray != null) {
            // Cleared only when the array exists; otherwise the previous list is kept.
            items.clear();

            JSONObject obj;
            PositionItem item;
            int length = jsonArray.length();
            for(int i=0;i<length;i++) {
                obj = jsonArray.getJSONObject(i);
                item = new PositionItem();
                item.type = obj.optInt("type");
                item.pos = obj.optInt("pos");
                item.show = obj.optBoolean("show");
                item.id = obj.optString("id");

                item.loader = this;

                items.add(item);
            }

            // Ascending by pos. Collections.sort is stable, so ties keep file order: two smart
            // meters A and B, each giving types 1, 0, 4 at pos 0, 1, 2, sort to A1, B1, A0, B0,
            // A4, B4.
            Collections.sort(items, new Comparator<PositionItem>()
            {
                @Override
                public int compare(PositionItem lhs, PositionItem rhs)
                {
                    if (lhs.getPos() > rhs.getPos()) {
                        return 1;
                    } else if (lhs.getPos() < rhs.getPos()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        }
    }

    /**
     * Returns the cached list unless userId changed or the file's timestamp is newer.
     */
    public List<PositionItem> loadForUser(String userId) throws IOException, JSONException
    {
        // Switching users resets the timestamp, so the new user's data is read even when the file
        // is unchanged.
        if(this.userId == null || !this.userId.equals(userId)) {
            lastModified = -1;
        }

        // For the same user and an unchanged file, the list comes back as it is, including moves
        // not yet synced.
        if(!isFileModified()) {
            return items;
        }

        // Set before the read because buildItems reaches this field through getPositionArray.
        this.userId = userId;
        readFile(userId);
        buildItems();

        if(logEnabled) {
            log("init");
        }

        return items;
    }

    private void log(String msg) throws JSONException {
        // Appends the whole tree, pretty-printed, to every message; root must already be set.
        AppLog.debugTagged("PositionLoader", msg + ", current" + root.toString(4));
    }

    /**
     * Moves the entry at index from to index to by adjacent swaps, giving each swapped pair the
     * positions of their new indexes. Example: moveItem(0, 2) on [A,B,C,D] swaps A past B and then
     * past C, giving [B,C,A,D] with pos 0, 1, 2, 3. Both indexes must lie within the list. The
     * file changes only through a later syncToJson.
     */
    public List<PositionItem> moveItem(int from, int to) {
        synchronized (lock) {
            if(from < to) {
                while(from < to) {
                    PositionItem firstItem = items.get(from);
                    PositionItem secondItem = items.get(from + 1);
                    firstItem.pos = from + 1;
                    secondItem.pos = from;

                    Collections.swap(items, from, from + 1);
                    from++;
                }
            } else {
                // Moving toward the front walks the other way: moveItem(3, 1) swaps D past C and
                // then past B.
                while(from > to) {
                    PositionItem firstItem = items.get(from);
                    PositionItem secondItem = items.get(from - 1);
                    firstItem.pos = from - 1;
                    secondItem.pos = from;

                    Collections.swap(items, from, from - 1);
                    from--;
                }
            }
        }

        return items;
    }

    /**
     * Whether the file on disk has changed since it was last read or written.
     */
    private boolean isFileModified() {
        File file = new File(filePath);
        // After a read or save, the stored time is not less than the file's, so this stays false
        // until the file's timestamp moves past it.
        return lastModified < file.lastModified();
    }

    private void createDefault(String userId) throws JSONException, IOException {
        JSONArray defaultArray;
        JSONObject user;
        JSONObject positions;
        // Reuses the existing positions object so other users are kept; a new root is made only
        // when there is none or it lacks "positions".
        if(root != null && root.has("positions")) {
            positions = root.getJSONObject("positions");
        } else {
            root = new JSONObject();
            positions = new JSONObject();

            root.put("positions", positions);
        }

        // The new user entry holds only this screen's array.
        user = new JSONObject();
        positions.put(userId, user);

        defaultArray = new JSONArray();

        switch (screen) {
            case DASHBOARD:
                user.put("dashboard", defaultArray);
                GatewayManager gatewayManager = GatewayManager.getInstance(appContext);
                // Default cards are made per accessory, in gateway order. A smart meter gives
                // types 1, 0 and 4 at pos 0, 1 and 2, and an accessory for which isTwoJcieBl01
                // holds gives type 3 at pos 3. Other accessories give none, and several smart
                // meters share pos values, which buildItems' stable sort resolves.
                for (NDGateway gateway : gatewayManager.getAssociatedNDGatewayList()) {
                    List<Accessory> appAccessoryList = gatewayManager.getAccessories(gateway);
                    if (appAccessoryList != null) {
                        for (Accessory accessory : appAccessoryList) {
                            AppLog.debugTagged("PositionLoader", accessory.getName());
                            JSONObject item = null;
                            if (accessory.isSmartMeter()) {
                                item = new JSONObject();
                                item.put("type", 1);
                                item.put("pos", 0);
                                item.put("show", true);
                                item.put("id", accessory.hostId);

                                defaultArray.put(item);

                                item = new JSONObject();
                                item.put("type", 0);
                                item.put("pos", 1);
                                item.put("show", true);
                                item.put("id", accessory.hostId);

                                defaultArray.put(item);

                                item = new JSONObject();
                                item.put("type", 4);
                                item.put("pos", 2);
                                item.put("show", true);
                                item.put("id", accessory.hostId);

                                defaultArray.put(item);
                            } else if (accessory.isTwoJcieBl01()) {
                                item = new JSONObject();
                                item.put("type", 3);
                                item.put("pos", 3);
                                item.put("show", true);
                                item.put("id", accessory.hostId);

                                defaultArray.put(item);
                            }
                        }
                    }
                }
                if (logEnabled) {
                    log("create default");
                }
                // Saved only when at least one card was made; otherwise the default exists in
                // memory only, and it is rebuilt on a later read if the file still lacks this
                // user.
                if (defaultArray.length() > 0) {
                    saveJson();
                }
                break;

            case CONTROL:
                // The control array starts empty and is not saved here; it reaches the file with
                // the next syncToJson.
                user.put("control", defaultArray);
                break;
        }

    }

    /**
     * Merges the list into the screen's array. Entries match items on id and type: matched entries
     * take the item's pos and show, unmatched items are appended, and entries with no item are
     * deleted. The whole file is then rewritten, even when the array is missing and only a warning
     * is logged.
     */
    @SuppressLint("NewApi")
    public void syncToJson() throws JSONException, IOException {
        synchronized (lock) {
            JSONArray jsonArray = getPositionArray();
            if (jsonArray != null) {
                JSONObject obj = null;

                for(PositionItem item : items) {
                    boolean contains = false;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        obj = jsonArray.getJSONObject(i);
                        if (item.getId().equals(obj.optString("id")) &&
                                item.getType() == obj.optInt("type")) {
                            contains = true;

                            obj.put("pos", item.getPos());
                            obj.put("show", item.isShow());
                            break;
                        }
                    }

                    // Items not in the JSON yet get a new entry
                    if (contains == false) {
                        obj = new JSONObject();
                        obj.put("pos", item.getPos());
                        obj.put("show", item.isShow());
                        obj.put("id", item.getId());
                        obj.put("type", item.getType());

                        jsonArray.put(obj);
                    }
                }

                // Indexes are collected first and removed afterwards, since removing during the
                // scan would shift the entries still to be checked.
                List<Integer> removes = new ArrayList<Integer>();
                for (int j = 0; j < jsonArray.length(); j++) {
                    obj = jsonArray.getJSONObject(j);
                    boolean contains = false;
                    for (PositionItem item : items) {
                        if (item.getId().equals(obj.optString("id")) &&
                                item.getType() == obj.optInt("type")) {
                            contains = true;
                            break;
                        }
                    }

                    if (contains == false) {
                        removes.add(j);
                    }
                }

                if(removes.size() > 0) {
                    // remove by index, from the end so the earlier indexes stay valid
                    for(int k = removes.size() - 1; k >= 0; k--) {
                        jsonArray.remove(removes.get(k).intValue());
                    }
                }
            } else {
                AppLog.warn("PositionLoader", "positionInfoJson is null");
            }

            saveJson();
        }
    }

    public List<PositionItem> addCardData(BaseCardData cardData) throws IOException, JSONException {

        AppLog.debugTagged("PositionLoader", "data type: " + cardData.getViewType());
        AppLog.debugTagged("PositionLoader", "data id: " + cardData.getAccessoryId());
        // A card with the same view type and accessory id returns the list unchanged and writes
        // nothing.
        if(hasCard(cardData)) {
            return items;
        }

        PositionItem item = new PositionItem();
        item.type = cardData.getViewType();
        item.show = true;
        item.id = cardData.getAccessoryId();
        // Appended at the end; pos matches the new index when the existing positions run 0 to n-1.
        item.pos = items.size();
        item.loader = this;

        items.add(item);
        // Each add rewrites the full file at once.
        syncToJson();

        if (logEnabled) {
            log("add card data");
        }

        return items;
    }

    private boolean hasCard(BaseCardData cardData) {
        return containsItem(cardData.getViewType(), cardData.getAccessoryId());
    }

    private boolean containsItem(int type, String id) {
        boolean result = false;
        for(PositionItem item : items) {
            if(item.getId().equals(id) && item.getType() == type) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Same as addCardData, with the type and id given directly.
     */
    public List<PositionItem> addItem(int type, String id) throws IOException, JSONException {
        if(containsItem(type, id)) {
            return items;
        }

        PositionItem item = new PositionItem();
        item.type = type;
        item.show = true;
        item.id = id;
        item.pos = items.size();
        item.loader = this;

        items.add(item);
        syncToJson();

        if (logEnabled) {
            log("add card data");
        }

        return items;
    }

    public List<PositionItem> removeItem(PositionItem removeItem) throws IOException, JSONException {
        Iterator<PositionItem> iter = items.iterator();
        PositionItem item;
        while(iter.hasNext()) {
            item = iter.next();
            // Only the first match on id and type is removed; if none matches, the list is still
            // renumbered and saved.
            if(item.getId().equals(removeItem.getId()) && item.getType() == removeItem.getType()) {
                iter.remove();
                break;
            }
        }

        // Renumbers every item to its index, closing the gap: removing B from A0, B1, C2 leaves
        // A0, C1.
        for(int i=0;i<items.size();i++) {
            items.get(i).pos = i;
        }

        syncToJson();

        return items;
    }

    public static class PositionItem {
        private int type;
        private String id;
        private int pos;
        private boolean show;

        /**
         * Owning loader, set when the item is built or added; setShow uses it to persist, and null
         * keeps a change in memory only.
         */
        private PositionLoader loader;

        public int getType() {
            return type;
        }

        public String getId() {
            return id;
        }

        public boolean isShow() {
            return show;
        }

        public int getPos() {
            return pos;
        }
        /**
         * Every visibility change rewrites the whole file through syncToJson; errors are printed
         * and not rethrown, and the in-memory flag stays changed.
         */
        public void setShow(boolean show) {
            this.show = show;
            if (this.loader != null) {
                try {
                    this.loader.syncToJson();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Selects the "dashboard" or "control" array inside each user's entry.
     */
    public enum Screen
    {
        DASHBOARD,
        CONTROL
    }
}
