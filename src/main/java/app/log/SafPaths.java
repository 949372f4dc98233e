package app.log;

import android.content.Context;
import android.content.UriPermission;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SafPaths {
    /**
     * Get a DocumentFile corresponding to the given file.
     *
     * @return the DocumentFile, or null if no storage volume or granted permission covers the file
     */
    public static DocumentFile toDocumentFile(Context context, File file) {
        // A trailing separator is added so that prefix tests match whole directory names:
        // "/storage/X1/a" must not match the volume "/storage/X".
        String path = file.getAbsolutePath() + File.separator;
        List<StorageVolumes.StorageVolume> volumes = StorageVolumes.getStorageVolumes(context);

        for (StorageVolumes.StorageVolume volume : volumes) {
            File storage_path = new File(volume.path);
            String absolute_path = storage_path.getAbsolutePath();

            if (path.startsWith(absolute_path + File.separator)) {
                if (volume.emulated) {
                    return DocumentFile.fromFile(file);
                } else {
                    // For "/storage/X/Music/a.mp3", storageName is "X" and pathFromRoot is
                    // "Music/a.mp3/". The volume root itself gives an empty pathFromRoot.
                    String pathFromRoot = "";
                    String storageName = storage_path.getName();
                    if (path.equals(absolute_path + File.separator)) {
                        pathFromRoot = "";
                    }
                    else {
                        pathFromRoot = path.substring(absolute_path.length() + 1);
                    }

                    PermissionCache permissionCache = PermissionCache.getInstance(context);
                    UriPermission permission = permissionCache.findPermission(storageName, pathFromRoot);

                    if (permission != null) {
                        DocumentFile df = DocumentFile.fromTreeUri(context, permission.getUri());
                        if (df != null) {
                            // Drops the volume prefix of the tree's document id, so "X:Music"
                            // becomes "Music" and the remaining path is "/a.mp3/". navigateTo
                            // resolves that remaining path below the granted tree.
                            String treeDocumentId = DocumentsContract.getDocumentId(df.getUri());
                            int permitIndex = treeDocumentId.indexOf(":");
                            treeDocumentId = treeDocumentId.substring(permitIndex + 1);

                            String remainPath = pathFromRoot.substring(treeDocumentId.length());

                            return navigateTo(df, remainPath);
                        }
                    }
                    else {
                        Log.d("Debug", "Permission not found.");
                    }
                }
            }
        }

        return null;
    }

    /**
     * Resolves each non-empty separator-delimited segment with findFile. Empty segments come from
     * leading or trailing separators and are skipped. It returns null as soon as a segment is
     * missing, and returns dir itself for an empty or null path.
     */
    private static DocumentFile navigateTo(DocumentFile dir, String path) {
        if (path == null || path.length() == 0)
            return dir;
        DocumentFile curDocument = dir;
        for (String token : path.split(File.separator)) {
            if (token.length() > 0) {
                curDocument = curDocument.findFile(token);
                if (curDocument == null)
                    return null;
            }
        }
        return curDocument;
    }

    public static class PermissionCache {

        private static PermissionCache instance;
        /**
         * Every getInstance call replaces this shared context, so findPermission always queries
         * the context from the most recent call.
         */
        private static Context context;
        private HashMap<String, UriPermission> permissionsByTreeId = new HashMap<>();

        public static PermissionCache getInstance(Context c) {
            context = c;
            if(instance == null) {
                instance = new PermissionCache();
            }
            return instance;
        }

        public UriPermission findPermission(String volume, String pathFromRoot) {
            // The map is rebuilt on every lookup, so grants that were added or revoked since the
            // last call are picked up.
            permissionsByTreeId.clear();
            for (UriPermission perm : context.getContentResolver().getPersistedUriPermissions()) {
                // Only grants from the platform's external storage documents provider are
                // considered, because their tree ids take the form "volume:path".
                if("com.android.externalstorage.documents".equals(perm.getUri().getAuthority())) {
                    String uriTreeId = DocumentsContract.getTreeDocumentId(perm.getUri());
                    permissionsByTreeId.put(uriTreeId, perm);
                }
            }

            Set<Map.Entry<String, UriPermission>> permList = permissionsByTreeId.entrySet();
            for(Map.Entry<String, UriPermission> permPair : permList)   {
                String[] docId = permPair.getKey().split(":");
                // A root grant such as "X:" splits into one element because the trailing empty
                // string is dropped. Such a grant covers the whole volume, so it is matched by the
                // tree's display name.
                if(docId.length == 1) { // full access
                    String rootName = DocumentFile.fromTreeUri(context, permPair.getValue().getUri()).getName();
                    if(volume.equals(rootName)) {
                        return permPair.getValue();
                    }
                } else {    // check if directory path is in selected URI
                    String docUri = docId[1];
                    // Appending the separator to both sides stops "Music2/..." from matching the
                    // grant "Music".
                    if(volume.equals(docId[0])
                            && (pathFromRoot + File.separator).startsWith(docUri + File.separator)) {
                        return permPair.getValue();
                    }
                }
            }

            return null;
        }
    }

}
