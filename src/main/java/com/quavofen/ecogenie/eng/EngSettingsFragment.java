/*
 * Shows the engineering menu: two switches, the app's package name, an export action and an entry
 * to per-gateway settings. onPreferenceChange accepts changes to the two switches.
 * onPreferenceTreeClick starts the export or pushes GatewayListFragment. The export runs as a
 * background AsyncTask that copies the app's private data folders and logcat into one timestamped
 * folder under external app storage, while a progress dialog reports each step.
 */
package com.quavofen.ecogenie.eng;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import app.log.AppUtil;
import app.util.DialogHelper;

import com.quavofen.nextenergy.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EngSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    private SwitchPreference appDebugPref;
    private SwitchPreference ignoreOwnerPref;

    public EngSettingsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.eng_entry_preference);

        // These keys must exist in eng_entry_preference as SwitchPreference entries, or the casts
        // and listener calls fail.
        appDebugPref = (SwitchPreference)findPreference("pref_key_app_dbg");
        appDebugPref.setOnPreferenceChangeListener(this);

        ignoreOwnerPref = (SwitchPreference)findPreference("pref_key_ignore_owner");
        ignoreOwnerPref.setOnPreferenceChangeListener(this);

        Preference pkgNamePref = findPreference("pref_key_pkg_name");
        pkgNamePref.setSummary(getActivity().getApplication().getPackageName());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean res = false;
        switch (preference.getKey()) {
            case "pref_key_app_dbg": {
                res = true;
            } break;
            case "pref_key_ignore_owner": {
                res = true;
            } break;
        }
        return res;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {


        switch (preference.getKey()) {
            case "pref_key_export_dbg_info":
                exportDebugInfo();
                break;
            case "pref_key_detail_gateway_settings":
                // Pushed with its own back stack entry, so Back returns here through the pop
                // branch of onBackPressed.
                GatewayListFragment detailSettings = new GatewayListFragment();
                getActivity().getFragmentManager().beginTransaction().replace(R.id.settings_content, detailSettings)
                        .addToBackStack("detail settings")
                        .commit();
                break;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @SuppressLint({"SimpleDateFormat", "StaticFieldLeak"})
    private void exportDebugInfo() {
        final Activity activity = getActivity();

        // Runs on the thread-pool executor. The activity is captured before the task starts
        // because getActivity can return null once the fragment is detached.
        new AsyncTask<Void, Integer, Void>() {
            AlertDialog progressDialog;

            @Override
            protected Void doInBackground(Void... voids) {
                // One timestamp shared by every step puts all output under a single
                // ecogenie_export_ folder named with this pattern.
                String ts = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(new Date());

                copyDataDir(activity, ts, "shared_prefs");
                // Each publishProgress value from 0 to 3 selects the message shown in
                // onProgressUpdate once the matching step finishes.
                publishProgress(0);

                copyDataDir(activity, ts, "databases");
                publishProgress(1);

                copyDataDir(activity, ts, "files");
                publishProgress(2);

                File logcatFile = new File(activity.getExternalFilesDir(null), "ecogenie_export_" + ts + "/logcat_" + ts + ".txt");
                AppUtil.exportLogcat(activity, logcatFile);
                publishProgress(3);

                return null;
            }

            @Override
            protected void onPreExecute() {
                try {
                    // If the dialog cannot be created, progressDialog stays null. The null checks
                    // then skip every message update and the dismissal, while the export still
                    // runs.
                    progressDialog = DialogHelper.createProgressDialog(getActivity(), R.string.str_general_processing_wait, 0, null);
                    progressDialog.show();
                } catch (DialogHelper.DialogException e) {
                    e.printStackTrace();
                }
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (progressDialog != null) progressDialog.dismiss();
                super.onPostExecute(aVoid);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                Integer step = values[0];
                if (step != null && progressDialog != null) {
                    switch (step) {
                        case 0:
                            progressDialog.setMessage("SharedPreference Exported!");
                            break;
                        case 1:
                            progressDialog.setMessage("database Exported!");
                            break;
                        case 2:
                            progressDialog.setMessage("other files Exported!");
                            break;
                        case 3:
                            progressDialog.setMessage("Logcat Exported!");
                            break;
                    }
                }
                super.onProgressUpdate(values);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Copies only the regular files directly inside <data directory>/data/<package>/dirName into
     * <external files dir>/ecogenie_export_<ts>/dirName. Subfolders are skipped, and a missing
     * source folder leaves an empty target folder. For example, dirName "databases" copies each
     * database file but not a nested directory.
     */
    private void copyDataDir(Activity activity, String ts, String dirName) {
        String exportName = "ecogenie_export_" + ts;

        File appPrivateFolder = new File(activity.getExternalFilesDir(null), exportName + "/" + dirName);
        // mkdirs creates the export folder and this subfolder together on the first call.
        if (!appPrivateFolder.exists()) appPrivateFolder.mkdirs();
        File prefFolder = new File(Environment.getDataDirectory() + "/data/" + activity.getPackageName() + "/"+dirName);
        if (prefFolder.exists()) {
            File[] prefFileList = prefFolder.listFiles();
            for (File prefFile: prefFileList) {
                if (!prefFile.isDirectory()) {
                    String filename = prefFile.getName();
                    AppUtil.copyFile(activity, Environment.getDataDirectory() + "/data/" + activity.getPackageName() + "/"+dirName+"/" + filename, appPrivateFolder.getAbsolutePath() + File.separator + filename);
                }
            }
        }
    }
}
