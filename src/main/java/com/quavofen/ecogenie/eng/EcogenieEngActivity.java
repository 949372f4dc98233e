/*
 * Gates an engineering settings screen behind a password prompt. Each onResume opens a
 * non-cancelable dialog. A matching password loads EngSettingsFragment into the settings
 * container, while a blank or wrong entry queues the dialog to open again. Back navigation
 * finishes the activity from the first fragment and pops deeper ones, and any pause ends the whole
 * process.
 */
package com.quavofen.ecogenie.eng;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.quavofen.nextenergy.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EcogenieEngActivity extends AppCompatActivity {

    private EngSettingsFragment settingsFragment;

    private void showSettings() {
        // Added with back stack name "entry", making it the first back stack entry that
        // onBackPressed counts.
        settingsFragment = new EngSettingsFragment();
        getFragmentManager().beginTransaction().replace(R.id.settings_content, settingsFragment)
                .addToBackStack("entry")
                .commit();
    }

    /**
     * Hashes the input with SHA-256, Base64-encodes the digest without line breaks and compares
     * the result to the stored digest, so the code holds only a digest. Returns false if SHA-256
     * is unavailable.
     */
    private boolean checkPassword(String inputPassword) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(inputPassword.getBytes());
            final String correctDigest = "5J/epbaBlQPSKMuen10VRx2CU0La1P82G9Sa8fKNb7I=";
            byte[] res = md.digest();
            String base64Encoded = Base64.encodeToString(res, Base64.NO_WRAP);
            return correctDigest.equals(base64Encoded);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void showPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Please input the engineer password");


        // Set up the input
        View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_inputbox_1, null);

        TextInputLayout tiPass1 = dialogView.findViewById(R.id.ti_pass_1);
        tiPass1.setHint("Engineer password");

        builder.setView(dialogView);

        // Set up the buttons
        final EditText passwordField = dialogView.findViewById(R.id.et_pass_1);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (passwordField.getText().toString().length() == 0) {
                    Toast.makeText(EcogenieEngActivity.this, "please input the engineer password", Toast.LENGTH_LONG).show();
                    // Posting to the handler opens the new dialog after this click has been
                    // handled, rather than inside the current dialog's callback.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            showPasswordDialog();
                        }
                    });
                } else {

                    if (checkPassword(passwordField.getText().toString())) {
                        showSettings();
                    } else {
                        // show the password input box again
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                showPasswordDialog();
                            }
                        });
                    }
                }
            }
        });

        // Both the builder and the built dialog are non-cancelable and outside touches are
        // ignored, so OK is the only way to leave the prompt.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // A count of 1 means only the settings root is showing, so Back closes the activity
        // instead of popping to an empty container.
        if (getFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecogenie_eng);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setElevation(0.0f);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onPause() {
        // Because the process ends here, the next launch starts fresh and onResume asks for the
        // password again.
        super.onPause();
        // exit the process
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onResume() {
        super.onResume();

        showPasswordDialog();
    }
}
